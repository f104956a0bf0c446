/*
 * Covers chat between two connected parents through the UI. A blank message cannot be sent. A sent
 * message is trimmed and shows a time. Each side sees the other's messages, with its own on the
 * right. The overview then shows only the newest message. Accounts are switched by signing out and
 * logging in with each email.
 */
package de.solvevo

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 8: the two parents write each other; the overview shows the newest message. */
@RunWith(AndroidJUnit4::class)
class ChatTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    /**
     * Replaces the whole input instead of appending to it, taps send and waits for Compose to
     * settle before the caller checks the result.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("Senden").performClick()
        compose.waitForIdle()
    }

    @Test fun parentsWriteEachOtherAndTheOverviewShowsTheNewest() {
        val (emailA, emailB) = compose.connectedParents("Anna", "Ben")
        compose.signOutFromMenu(); compose.login(emailA)
        compose.tap("Nachrichten"); compose.awaitNoSpinner()
        // A blank message cannot be sent; the sent text is trimmed and shown with its time.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithContentDescription("Senden").assertIsNotEnabled()
        send("  Holst du Mia am Freitag ab? ")
        compose.awaitText("Holst du Mia am Freitag ab?")
        // Waits up to 10 seconds for any text of two digits, a colon and two digits, which is
        // taken as the message's time.
        compose.waitUntil(10_000) { compose.texts().any { it.matches(Regex("\\d\\d:\\d\\d")) } }

        compose.tap("Übersicht"); compose.signOutFromMenu(); compose.login(emailB)
        compose.tap("Nachrichten"); compose.awaitNoSpinner()
        compose.awaitText("Holst du Mia am Freitag ab?")
        send("Ja, um 16 Uhr.")
        compose.awaitText("Ja, um 16 Uhr.")
        // Own messages sit on the right, the partner's on the left.
        val own = compose.onNodeWithText("Ja, um 16 Uhr.").getUnclippedBoundsInRoot()
        val theirs = compose.onNodeWithText("Holst du Mia am Freitag ab?").getUnclippedBoundsInRoot()
        // The bubbles can differ in width, so both edges are checked. The own message must start
        // further right and must not end further left than the other.
        assertTrue(own.left > theirs.left && own.right >= theirs.right)

        compose.tap("Übersicht")
        // The overview must show the newest message, and the older message must then no longer
        // appear there.
        compose.awaitPolled("Ja, um 16 Uhr.")
        compose.awaitGone("Holst du Mia am Freitag ab?")
    }
}
