/*
 * Checks the overview screen and the navigation as parent B after connectedParents. The first test
 * checks what the overview shows once one message and four events exist. The second checks that
 * each tab and overview shortcut reaches its screen. The third checks that every Mehr row opens,
 * and that both Zurück and the system back button pop exactly one route. The two private helpers
 * find icon buttons by content description, because they carry no text for the shared tap helper
 * to match.
 */
package de.solvevo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 7, 19: the overview, the tabs and its shortcuts, the menu routes and the way back. */
@RunWith(AndroidJUnit4::class)
class OverviewTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    /**
     * Nodes with a content description can appear only after an HTTP round trip, so this polls for
     * up to 10 s instead of asserting at once.
     */
    private fun awaitDescription(d: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }

    private fun tapDescription(d: String) {
        awaitDescription(d)
        // onLast takes the node drawn last, so when two nodes share a description, the one on the
        // uppermost screen is clicked. waitForIdle then lets the resulting recomposition settle.
        compose.onAllNodesWithContentDescription(d).onLast().performClick()
        compose.waitForIdle()
    }

    @Test fun overviewShowsBothNamesTheLastMessageAndTheNextThreeEvents() {
        compose.connectedParents("Anna", "Ben")
        compose.awaitText("Ben"); compose.awaitText("Anna")
        compose.awaitText("Noch keine Nachrichten"); compose.awaitText("Keine bevorstehenden Ereignisse")
        // The chat has to finish loading before the message is typed. A send made while the
        // spinner is still shown is dropped.
        compose.tap("Nachrichten"); compose.awaitNoSpinner()
        compose.onNode(hasSetTextAction()).performTextInput("Bis Freitag!")
        tapDescription("Senden")
        compose.awaitText("Bis Freitag!")
        compose.tap("Kalender"); compose.awaitText("Noch keine Termine")
        val titles = listOf("Elternabend", "Schwimmkurs", "Zahnarzt", "Laternenfest")
        for (t in titles) {
            tapDescription("Termin hinzufügen")
            compose.type("Titel", t); compose.tap("Speichern")
            // Each title must show in the calendar before the next sheet opens, so the four events
            // are saved one after another in list order.
            compose.awaitText(t)
        }
        compose.tap("Übersicht")
        // awaitPolled advances Robolectric's looper so that the overview's polling picks up the
        // new message. A plain awaitText would wait on a clock that never moves.
        compose.awaitPolled("Bis Freitag!")
        // Four events were added, but exactly three titles must show. This checks the overview's
        // limit, not just that events are present.
        compose.waitUntil(10_000) { compose.texts().count { it in titles } == 3 }
        compose.awaitGone("Keine bevorstehenden Ereignisse")
    }

    @Test fun eachTabAndOverviewShortcutOpens() {
        compose.connectedParents("Anna", "Ben")
        compose.tap("Chat öffnen"); awaitDescription("Senden")
        compose.tap("Kalender"); awaitDescription("Termin hinzufügen")
        compose.tap("Aufgaben"); awaitDescription("Aufgabe hinzufügen")
        compose.tap("Mehr")
        compose.tap("Dokumente"); compose.awaitText("Datei wählen")
        // Waiting for the old screen's text to vanish confirms the route really popped, so the
        // next tap cannot hit a node of the screen being left.
        compose.tap("Zurück"); compose.awaitGone("Datei wählen")
        compose.tap("Kinder"); awaitDescription("Kind hinzufügen")
        compose.tap("Zurück"); compose.awaitText("Dokumente")
        compose.tap("Übersicht")
        // On B's overview Anna is the partner. Tapping her name opens the partnership screen,
        // which is recognised by AKTIVE VERBINDUNG.
        compose.tap("Anna"); compose.awaitText("AKTIVE VERBINDUNG")
        compose.tap("Zurück"); compose.awaitGone("AKTIVE VERBINDUNG")
        compose.tap("Neues Protokoll erstellen")
        compose.awaitText("STIMMUNG ZWISCHEN DEN ELTERN")
    }

    @Test fun eachMenuRouteOpensAndBackReturns() {
        compose.connectedParents("Anna", "Ben")
        compose.openMenu()
        val routes = listOf(
            "Konto & Profil" to "ANZEIGENAME",
            "Übergabeprotokoll" to "Noch keine Protokolle",
            "Aktivitäts-Log" to "Aktivitäts-Log wird gerade gebaut.",
            "Archiv & Suche" to "Archiv & Suche wird gerade gebaut.",
            "Anwalt-Export (PDF)" to "Anwalt-Export wird gerade gebaut.",
            "Rechtliches & Datenschutz" to "Impressum",
            "Kind-Gerät einladen" to "Kind einladen",
        )
        // Every row starts and ends on the Mehr screen. The loop opens the row, waits for its
        // marker text, goes back, and waits until the marker is gone and Kommunikation & Protokoll
        // shows again.
        for ((row, shows) in routes) {
            compose.tap(row); compose.awaitText(shows)
            compose.tap("Zurück"); compose.awaitGone(shows)
            compose.awaitText("Kommunikation & Protokoll")
        }
        compose.tap("Einstellungen"); compose.awaitText("Kido Free")
        compose.tap("Upgrade"); compose.awaitText("Kido Premium wird gerade gebaut.")
        // The system back button pops one route as well.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.awaitGone("Kido Premium wird gerade gebaut."); compose.awaitText("Kido Free")
        compose.tap("Zurück"); compose.awaitText("Kommunikation & Protokoll")
        // The two Zurück taps go from settings back to Mehr and from Mehr back to the overview.
        // Reaching the overview is confirmed by the Chat öffnen shortcut.
        compose.tap("Zurück"); compose.awaitGone("Kommunikation & Protokoll")
        compose.awaitText("Chat öffnen")
    }
}
