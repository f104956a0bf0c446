/*
 * Checks that a fresh start lands on the login screen with its Anmelden button. Then prints the
 * test backend's URL and the whole semantics tree to standard output.
 */
package de.solvevo

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: the app starts, reads the session and shows the login screen. Also the README's start. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    @Test fun startsOnTheLoginScreen() {
        compose.awaitText("Noch kein Konto? Registrieren")
        compose.onNodeWithText("Anmelden").assertExists()
        println("Kido's first screen, against the stand-in at ${TestBackend.standIn.url}:")
        // The unmerged tree lists each text node separately instead of folding it into its
        // clickable parent.
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
