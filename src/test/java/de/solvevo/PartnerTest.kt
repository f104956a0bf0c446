/*
 * Tests pairing two parents by invite code and managing the resulting partnerships. Signing in
 * again reaches the tabs, a wrong code shows an error, and renaming a partner changes the name on
 * the overview. A third parent who joins with a fresh code can also be made the active partner.
 * The flows that involve several accounts switch users in one app instance with signOutFromMenu
 * and login.
 */
package de.solvevo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 5, 6: connect the two parents by code; manage partners. */
@RunWith(AndroidJUnit4::class)
class PartnerTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    @Test fun parentsConnectByCodeAndBothReachTheTabs() {
        val (emailA, _) = compose.connectedParents("Anna", "Ben")
        // substring is set because the name may appear inside a longer text on the overview.
        compose.awaitText("Anna", substring = true)
        compose.signOutFromMenu()
        compose.login(emailA)
        compose.awaitText("Übersicht")
        compose.awaitText("Ben", substring = true)
    }

    @Test fun wrongCodeShowsTheError() {
        compose.registerParent("Eva")
        // The code fits the eight-character CODE pattern but was never generated in this fresh
        // backend, so Verbinden has to fail.
        compose.type("Einladungscode", "ZZZZ9999")
        compose.tap("Verbinden")
        compose.awaitText("Code ungültig oder bereits verwendet.")
    }

    @Test fun renamingAPartnerChangesTheNameShown() {
        compose.connectedParents("Anna", "Ben")
        compose.tap("Anna"); compose.awaitText("AKTIVE VERBINDUNG")
        compose.onNodeWithContentDescription("Namen ändern").performClick()
        compose.onNode(hasSetTextAction() and hasText("Anna")).performTextReplacement("Mama")
        compose.tap("Speichern")
        compose.awaitText("Mama")
        compose.tap("Zurück")
        // Polling has to run for the overview to reload the name. awaitGone then confirms that the
        // old name was replaced and not shown next to the new one.
        compose.awaitPolled("Mama"); compose.awaitGone("Anna")
    }

    @Test fun switchingTheActivePartnershipChangesThePartnerOnTheOverview() {
        val (emailA, _) = compose.connectedParents("Anna", "Ben")
        compose.signOutFromMenu(); compose.login(emailA)
        compose.tap("Ben")
        // Signed in again as Anna, the parent generates a second code from the partner screen.
        // Cora joins with it, which gives Anna two partnerships.
        val code = compose.generatePartnerCode()
        compose.tap("Zurück"); compose.signOutFromMenu()
        compose.registerParent("Cora")
        compose.type("Einladungscode", code); compose.tap("Verbinden")
        compose.awaitText("Anna")
        compose.signOutFromMenu(); compose.login(emailA)
        compose.tap("Ben")
        compose.awaitText("Tippe eine Verbindung an, um zwischen mehreren Co-Elternteilen zu wechseln.")
        compose.tap("Cora")
        compose.tap("Zurück")
        // After switching, the overview shows only the newly active partner and no longer the
        // previous one.
        compose.awaitGone("Ben"); compose.awaitText("Cora")
        compose.signOutFromMenu()
    }
}
