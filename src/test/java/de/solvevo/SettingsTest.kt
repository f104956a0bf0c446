/*
 * Tests the settings screens as a connected parent. A new display name must reach the backend.
 * Local settings and the Kind-Modus PIN must survive an activity recreation. The legal rows must
 * send view intents. The field and switch helpers index text fields and toggles in screen order,
 * so the tests depend on each screen's layout order. Robolectric records started activities, which
 * lets the legal test read the intents without leaving the app.
 */
package de.solvevo

import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.solvevo.data.remote.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 15-18: profile name, settings kept across restarts, Kind-Modus PIN, legal links. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    /**
     * i is a position among all nodes that accept text on the current screen. Scrolling first
     * makes rows below the fold reachable.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i].apply { performScrollTo() }
    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i].apply { performScrollTo() }

    /** A new activity (as after a restart): the route stack is gone, so open [route] again. */
    private fun restartAndOpen(vararg route: String) {
        (compose.activityRule as ActivityScenarioRule<*>).scenario.recreate()
        // recreate keeps the process, so LocalStore and the session survive while the navigation
        // stack is rebuilt. The route therefore has to be opened again from the overview's menu.
        compose.openMenu()
        route.forEach { compose.tap(it) }
    }

    @Test fun newNameIsSavedAndShownInMehrAndOnTheOverview() {
        val (_, emailB) = compose.connectedParents("Anna", "Ben")
        compose.openMenu()
        compose.tap("Konto & Profil")
        // The profile field is filled only once the name has loaded. The replacement is made after
        // Ben shows, so it acts on the loaded value.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("Ben")).fetchSemanticsNodes().isNotEmpty() }
        field(0).performTextReplacement("Benedikt")
        compose.tap("Speichern")
        compose.tap("Zurück")
        compose.awaitText("Konto & Profil")
        compose.awaitText("Benedikt")
        compose.tap("Zurück")
        // The overview refreshes by polling, so the looper is advanced until the new name appears.
        compose.awaitPolled("Benedikt")
        // Saved to the profile: after signing in again the overview reads it from the backend.
        compose.signOutFromMenu()
        // A fresh sign-in rebuilds the overview from the backend. This shows the name was saved
        // remotely and not only kept in memory.
        compose.login(emailB)
        compose.awaitText("Übersicht")
        compose.awaitText("Benedikt")
    }

    @Test fun settingsAreKeptAcrossRestartsAndAbmeldenSignsOut() {
        compose.connectedParents("Carla", "Dirk")
        compose.openMenu()
        compose.tap("Einstellungen")
        // The detour to Konto & Profil and back checks that the row is reachable from
        // Einstellungen. Afterwards field(0) refers again to the first field of the Einstellungen
        // screen.
        compose.tap("Konto & Profil")
        compose.awaitText("ANZEIGENAME")
        compose.tap("Zurück")
        field(0).performTextReplacement("+49 170 1234567")
        // Both switches start off for a new account and are turned on here. assertIsOn after the
        // restart therefore proves the values were stored, not that they are defaults.
        switch(0).assertIsOff().performClick()
        switch(1).assertIsOff().performClick()
        restartAndOpen("Einstellungen")
        compose.awaitText("+49 170 1234567")
        switch(0).assertIsOn()
        switch(1).assertIsOn()
        // Abmelden on the settings screen signs out and returns to the login screen.
        compose.tap("Abmelden")
        compose.awaitText("Noch kein Konto? Registrieren")
    }

    @Test fun kindModePinNeedsMatchingEntriesAndThePermanentSwitchIsKept() {
        compose.connectedParents("Emma", "Finn")
        compose.openMenu()
        compose.tap("Einstellungen")
        compose.tap("Kind-Modus & PIN")
        switch(0).assertIsOff().performClick()
        field(0).performTextReplacement("4321")
        field(1).performTextReplacement("4322")
        compose.tap("PIN speichern")
        compose.awaitText("PINs stimmen nicht überein.")
        // After the mismatch the stored PIN is still 1234, so a failed save writes nothing.
        assertEquals("1234", LocalStore.kindPin)
        // Non-digits are dropped from what is typed.
        field(0).performTextReplacement("4a3219")
        // The first field keeps digits only and at most four of them. So 4a3219 becomes 4321 (the
        // a is dropped and the 9 goes beyond four), which is why it matches this entry and is
        // saved.
        field(1).performTextReplacement("4321")
        compose.tap("PIN speichern")
        compose.awaitText("PIN gespeichert.")
        assertEquals("4321", LocalStore.kindPin)
        // After recreation the permanent switch must still be on and the PIN unchanged, both read
        // back from storage.
        restartAndOpen("Einstellungen", "Kind-Modus & PIN")
        switch(0).assertIsOn()
        assertEquals("4321", LocalStore.kindPin)
    }

    @Test fun legalRowsOpenThePrivacyAndImprintPages() {
        compose.connectedParents("Gina", "Hugo")
        compose.openMenu()
        compose.tap("Rechtliches & Datenschutz")
        // The Robolectric shadow of the application records the activities started from it.
        // nextStartedActivity hands them out in order, one per tapped row.
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        for ((row, url) in listOf(
            "Datenschutzerklärung" to "https://parents-portal.example/datenschutz",
            "Impressum" to "https://parents-portal.example/impressum",
        )) {
            compose.tap(row)
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }
}
