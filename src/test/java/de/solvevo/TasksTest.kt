/*
 * Tests the task list as a connected parent. It covers tasks for the partner and for a child, the
 * order and details of an overdue task, marking done and reopening, and deleting by swipe. It also
 * checks that a partner task seen from the other account carries no partner label. The stored row
 * is read from the tasks table so that isOverdue can run on it. Each step waits for a count label
 * such as Offen · 2 before it reads the screen.
 */
package de.solvevo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.solvevo.data.model.KidoTask
import de.solvevo.data.remote.supabase
import de.solvevo.feature.tasks.isOverdue
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDate

/** Job 10: tasks for the partner and for children; open and done sections; delete by swipe. */
@RunWith(AndroidJUnit4::class)
class TasksTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    /**
     * This helper only opens the sheet and types the title. Callers pick the assignee and tap
     * Speichern themselves.
     */
    private fun openSheet(title: String) {
        compose.onNodeWithContentDescription("Aufgabe hinzufügen").performClick()
        compose.type("Titel", title)
    }

    @Test fun addTasksMarkOneDoneAndDeleteOne() {
        compose.connectedParents("Anna", "Ben")
        // Zoe is added through the Kinder screen first, so the task sheet can offer her as an
        // assignee.
        compose.tap("Mehr"); compose.tap("Kinder"); compose.tap("Kind hinzufügen")
        compose.type("Name", "Zoe"); compose.tap("Speichern")
        compose.awaitText("Zoe"); compose.tap("Zurück")
        compose.tap("Aufgaben"); compose.awaitText("Keine Aufgaben")

        // A blank title cannot be saved; the saved title is trimmed.
        openSheet("   ")
        // A title of three spaces counts as blank, so Speichern stays disabled.
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        // The field is found by its current text. Appending gives three spaces followed by
        // Arzttermin, and the list later shows plain Arzttermin, so the saved title was trimmed.
        compose.onNode(hasSetTextAction() and hasText("   ")).performTextInput("Arzttermin")
        compose.type("Notizen (optional)", "Impfpass mitnehmen")
        // Due 15 Jan 2020, typed into the picker's input mode (en-US: MMddyyyy), for the partner.
        compose.onNode(isToggleable()).performClick()
        // 15 Jan 2020 lies in the past, which makes this task overdue. pickDate types it as
        // 01152020.
        compose.pickDate("Fällig am", LocalDate.of(2020, 1, 15))
        compose.tap("Co-Elternteil")
        compose.tap("Speichern")
        compose.awaitText("Arzttermin")

        openSheet("Schwimmsachen packen")
        compose.tap("Zoe")
        compose.tap("Speichern")
        // Offen · 2 shows both new tasks in the open section, so the screen is complete before
        // texts() is read.
        compose.awaitText("Offen · 2")
        val shown = compose.texts()
        // The overdue task sorts first (by due date) and shows its date, the partner and the notes.
        assertTrue(shown.toString(), shown.indexOf("Arzttermin") in 0 until shown.indexOf("Schwimmsachen packen"))
        // Only the .01.2020 ending is matched, so the day part may be formatted either way.
        assertTrue(shown.toString(), shown.any { it.endsWith(".01.2020") })
        compose.onNodeWithText("Co-Elternteil").assertExists()
        compose.onNodeWithText("Impfpass mitnehmen").assertExists()
        compose.onNodeWithText("Zoe").assertExists()
        val stored = runBlocking {
            supabase.from("tasks").select { filter { eq("title", "Arzttermin") } }.decodeList<KidoTask>()
        }
        // single fails unless exactly one row has this title. isOverdue is the app's own check,
        // run here on the row as stored.
        assertTrue(stored.toString(), stored.single().isOverdue())

        // Done: the task leaves the open list and shows once the done section is folded open.
        compose.onAllNodesWithContentDescription("Offen")[1].performClick()
        compose.awaitText("Offen · 1"); compose.awaitGone("Schwimmsachen packen")
        compose.tap("Erledigt")
        compose.awaitText("Schwimmsachen packen")
        // Its check mark reopens it.
        compose.onNodeWithContentDescription("Erledigt").performClick()
        compose.awaitText("Offen · 2")

        // A swipe to the left across the row deletes it.
        val y = compose.onNodeWithText("Schwimmsachen packen", useUnmergedTree = true)
            .fetchSemanticsNode().boundsInRoot.center.y
        // y is the row's centre, read from the unmerged tree because the title sits inside a
        // merged row node. The swipe runs along that line from 80 % of the root width to 0, for
        // example from x 800 to 0 on a root 1000 px wide.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.8f, y), Offset(0f, y)) }
        compose.awaitGone("Schwimmsachen packen")
        compose.awaitText("Offen · 1"); compose.onNodeWithText("Arzttermin").assertExists()
    }

    @Test fun aTaskForThePartnerIsSharedAndNotMarkedAsThePartnersOnTheirSide() {
        val (emailA, _) = compose.connectedParents("Carla", "Dirk")
        compose.tap("Aufgaben"); compose.awaitText("Keine Aufgaben")
        openSheet("Einkaufen")
        compose.tap("Co-Elternteil"); compose.tap("Speichern")
        compose.awaitText("Einkaufen"); compose.onNodeWithText("Co-Elternteil").assertExists()
        compose.tap("Übersicht"); compose.signOutFromMenu()
        compose.login(emailA)
        compose.tap("Aufgaben"); compose.awaitText("Einkaufen")
        // Seen from Anna's account the task is her own, so no node with Co-Elternteil may exist at
        // all.
        compose.onAllNodesWithText("Co-Elternteil").assertCountEquals(0)
    }
}
