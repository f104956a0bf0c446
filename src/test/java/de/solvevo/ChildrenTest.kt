/*
 * Tests child management and child sign-up through the UI. One test adds two children, one without
 * and one with a birthdate, checks their order and the shown age, deletes one and generates an
 * invite code. The other generates a code, registers a child with it, and shows that both the
 * reused code and a blank code are then rejected. Codes are read off the screen by matching eight
 * characters of the generator's alphabet.
 */
package de.solvevo

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDate
import java.time.Period

/** Jobs 12, 13 and job 3's child registration: children, child invite codes, a child joins. */
@RunWith(AndroidJUnit4::class)
class ChildrenTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    /** The code generator's alphabet: no 0/O, no 1/I. */
    private val childCode = Regex("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}")

    /**
     * Waits up to 10 seconds for any shown text matching the code pattern, then returns the first
     * such text.
     */
    private fun readChildCode(): String {
        compose.tap("Code generieren")
        compose.waitUntil(10_000) { compose.texts().any { it.matches(childCode) } }
        return compose.texts().first { it.matches(childCode) }
    }

    /**
     * With an empty code the invite field is left untouched. The last test uses this to submit
     * without a code.
     */
    private fun registerChild(name: String, code: String) {
        compose.tap("Noch kein Konto? Registrieren")
        compose.tap("Kind")
        compose.type("Name", name); compose.type("E-Mail", newEmail(name)); compose.type("Passwort", "geheim123")
        if (code.isNotEmpty()) compose.type("Kind-Einladungscode", code)
        compose.tap("Registrieren")
    }

    @Test fun addListDeleteChildrenAndGenerateACode() {
        compose.connectedParents("Anna", "Ben")
        compose.tap("Mehr"); compose.tap("Kinder")
        compose.tap("Kind hinzufügen")
        // A blank name cannot be saved; the name is trimmed when saved.
        compose.type("Name", "   ")
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        // The field is found by its current content of three spaces, so the name is appended after
        // them. The saved entry must show it without the spaces.
        compose.onNode(hasSetTextAction() and hasText("   ")).performTextInput("Zoe")
        // A dismissed date dialog leaves the birthdate unset.
        compose.tap("Geburtsdatum")
        compose.awaitText("Fertig")
        // pressBack closes the date dialog without confirming. The field then still shows
        // Hinzufügen, its text while no birthdate is set.
        Espresso.pressBack()
        compose.awaitGone("Fertig")
        compose.onNodeWithText("Hinzufügen").assertExists()
        compose.tap("Speichern")
        compose.awaitText("Zoe")
        // Emil with a birthdate typed into the picker's input mode (en-US: MMddyyyy).
        compose.onNodeWithContentDescription("Kind hinzufügen").performClick()
        compose.type("Name", "Emil")
        compose.pickDate("Geburtsdatum", LocalDate.of(2016, 5, 17))
        // The picked birthdate appears in dd.MM.yyyy form.
        compose.awaitText("17.05.2016")
        compose.tap("Speichern")
        // The expected age is computed from today in the same way, so it stays correct as years
        // pass.
        val age = Period.between(LocalDate.of(2016, 5, 17), LocalDate.now()).years
        compose.awaitText("$age Jahre")
        val shown = compose.texts()
        // indexOf gives -1 for a missing text, which fails the range check. The child added second
        // must be listed before the first one.
        assertTrue(shown.toString(), shown.indexOf("Emil") in 0 until shown.indexOf("Zoe"))
        // The delete icons follow the list: Emil, Zoe.
        compose.onAllNodesWithContentDescription("Löschen")[1].performClick()
        compose.awaitGone("Zoe")
        compose.onNodeWithText("Emil").assertExists()
        readChildCode()
    }

    @Test fun childRegistersWithAFreshCodeWhichIsThenUsedUp() {
        compose.connectedParents("Carla", "Dirk")
        compose.openMenu(); compose.tap("Kind-Gerät einladen")
        val code = readChildCode()
        compose.tap("Zurück"); compose.tap("Abmelden")
        // The first registration with the fresh code succeeds and lands on the parent-connection
        // screen.
        registerChild("Mia", code)
        compose.awaitText("Verbinde dich mit dem anderen Elternteil")
        compose.tap("Abmelden")
        // Registering again with the same code must now fail with the not-found-or-used message.
        registerChild("Tom", code)
        compose.awaitText("Kind-Einladungscode nicht gefunden oder bereits verwendet.")
        // A blank code must not match a partnership whose code was used up (set to "").
        compose.tap("Zurück zum Login")
        registerChild("Tom", "")
        compose.awaitText("Kind-Einladungscode nicht gefunden oder bereits verwendet.")
    }
}
