/*
 * Runs the handover flow end to end as a connected parent. Two children are written straight into
 * the children table. One report for both children is sent from the overview shortcut, and a
 * second report for one child is sent from the Mehr list. The test then checks the on-screen order
 * and reads the saved rows back to compare every chosen field. The rule chain from kidoRule signs
 * out and starts the activity before the test, so connectedParents has to run first.
 */
package de.solvevo

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.solvevo.data.model.ChildInsert
import de.solvevo.data.model.HandoverReport
import de.solvevo.data.remote.currentUserId
import de.solvevo.data.remote.loadActivePartnership
import de.solvevo.data.remote.supabase
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 14: handover reports, created from the overview shortcut and from Mehr, listed newest first. */
@RunWith(AndroidJUnit4::class)
class HandoverTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    @Test fun twoReportsAreSentAndListedNewestFirst() {
        compose.connectedParents("Hanna", "Ole")
        runBlocking {
            val pid = loadActivePartnership()!!.id
            // The children are inserted through the backend rather than the UI, so the create
            // sheet already lists them when it opens.
            listOf("Max", "Lea").forEach { supabase.from("children").insert(ChildInsert(partnershipId = pid, name = it)) }
        }
        // The overview shortcut opens the create sheet at once.
        compose.tap("Neues Protokoll erstellen")
        compose.awaitText("Senden")
        compose.tap("Lea"); compose.tap("Max")
        compose.tap("Erkältet"); compose.tap("Müde"); compose.tap("Angespannt")
        // Flipping the sheet's only toggleable node changes homeworkDone away from its default.
        // This report is saved with false, while the second report, which leaves the toggle alone,
        // is saved with true.
        compose.onNode(isToggleable()).apply { performScrollTo(); performClick() }
        compose.type("Fach", "Mathe")
        compose.tap("Sportzeug")
        compose.type("Notiz (optional)", "Jacke im Auto")
        compose.tap("Senden")
        compose.awaitGone("Senden")
        compose.awaitText("Lea, Max")
        // The second one from Mehr → "Übergabeprotokoll", with the other choices.
        compose.tap("Zurück")
        compose.openMenu(); compose.tap("Übergabeprotokoll")
        compose.awaitText("Lea, Max")
        compose.onNodeWithContentDescription("Protokoll erstellen").performClick()
        compose.tap("Max")
        compose.tap("Aufgewühlt"); compose.tap("Entspannt"); compose.tap("Kuscheltier")
        compose.tap("Senden")
        compose.awaitGone("Senden")
        // The list counts as complete once the label Neu shows twice, one per report, since this
        // fresh account has made exactly two.
        compose.waitUntil(10_000) { compose.texts().count { it == "Neu" } == 2 }
        val shown = compose.texts()
        // indexOf matches whole texts, so Max finds the one-child card and not the combined Lea,
        // Max card. Newest first means Max must come before Lea, Max, and a missing card gives -1,
        // which fails the range check.
        assertTrue(shown.toString(), shown.indexOf("Max") in 0 until shown.indexOf("Lea, Max"))
        // The cards show names and status only; the choices are read back as saved.
        val saved = runBlocking {
            val me = currentUserId()!!
            supabase.from("handover_reports").select {
                filter { eq("created_by", me) }
                // Filtering on created_by keeps only this parent's reports. Descending created_at
                // puts the second report first, matching the order of the expected list.
                order("created_at", Order.DESCENDING)
            }.decodeList<HandoverReport>()
        }.map { listOf(it.childIds.size, it.healthStatus, it.mood, it.parentsMood, it.homeworkDone, it.homeworkSubject, it.notes, it.items) }
        // Each entry is childIds size, health, mood, parents' mood, homework done, subject, notes
        // and items. The taps are stored as codes, for example Erkältet as cold and Sportzeug as
        // sports. Fields left untouched keep good, true and empty texts.
        assertEquals(listOf(
            listOf(1, "good", "upset", "relaxed", true, "", "", listOf("toy")),
            listOf(2, "cold", "tired", "tense", false, "Mathe", "Jacke im Auto", listOf("sports")),
        ), saved)
    }
}
