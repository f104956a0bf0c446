/*
 * Drives the calendar through the UI as one scenario: adding events, the list and month views,
 * deleting, and what the other account sees afterwards. Dates are built from the current day with
 * java.time, so the test holds on any date. Expected texts use German patterns to match the app's
 * labels. The default time zone is switched to Europe/Berlin before each test and restored after
 * it.
 */
package de.solvevo

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

/** Job 9: events as list and month, add (title, category, date, end), delete; shared with the partner. */
@RunWith(AndroidJUnit4::class)
class CalendarTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    // The users are in Germany (local midnight is the previous day in UTC); the build runs in UTC.
    private val zone = TimeZone.getDefault()
    @Before fun berlin() = TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
    @After fun restore() = TimeZone.setDefault(zone)

    /**
     * d. MMM yyyy gives the day without a leading zero, a dot, the abbreviated German month name
     * and the year. The month pattern gives the full month name and year for the month header.
     */
    private val day = DateTimeFormatter.ofPattern("d. MMM yyyy", Locale.GERMAN)
    private val month = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN)

    private fun openSheet(title: String) {
        compose.onNodeWithContentDescription("Termin hinzufügen").performClick()
        compose.type("Titel", title)
    }

    @Test fun addTwoEventsSeeThemInListAndMonthAndDeleteOne() {
        val (emailA, _) = compose.connectedParents("Anna", "Ben")
        compose.tap("Kalender"); compose.awaitText("Noch keine Termine")

        // A blank title adds nothing.
        openSheet("   "); compose.tap("Speichern")
        // School event on today's date (the default).
        openSheet("Elternabend"); compose.tap("Speichern")
        // The sheet defaults to today and the school category. So the saved event must show
        // today's date with Schule. A single Löschen icon confirms the blank-title attempt stored
        // nothing.
        val today = LocalDate.now()
        compose.awaitText("${today.format(day)} · Schule")
        compose.onAllNodesWithContentDescription("Löschen").assertCountEquals(1)

        // Leisure event from the last day of this month to the 2nd of the next one.
        val thisMonth = YearMonth.now()
        // The event runs from the last day of this month to the second day of the next, so it
        // crosses the turn of the month. The month view must show it in both months.
        val start = thisMonth.atEndOfMonth()
        val end = thisMonth.plusMonths(1).atDay(2)
        openSheet("Skifreizeit")
        compose.tap("Freizeit")
        compose.pickDate("Datum", start)
        compose.awaitText(start.format(day))
        // The start date is awaited before the end is picked, so the sheet has taken the new start
        // before the end is set.
        compose.pickDate("Ende", end)
        compose.tap("Speichern")
        compose.awaitText("${start.format(day)} – ${end.format(day)} · Freizeit")
        compose.onAllNodesWithText("Elternabend").assertCountEquals(1)

        // Month view: both in this month; only the one running over the turn in the next month.
        compose.tap("Monat")
        compose.awaitText(thisMonth.format(month))
        compose.onAllNodesWithText("Elternabend").assertCountEquals(1)
        compose.onAllNodesWithText("Skifreizeit").assertCountEquals(1)
        compose.onNodeWithContentDescription("Nächster Monat").performClick()
        compose.awaitText(thisMonth.plusMonths(1).format(month))
        compose.awaitGone("Elternabend")
        // Only the month-spanning event is listed in the next month, so the single Löschen icon
        // clicked next belongs to it.
        compose.onAllNodesWithText("Skifreizeit").assertCountEquals(1)

        // Delete it there; back in this month only the school event is left.
        compose.onNodeWithContentDescription("Löschen").performClick()
        compose.awaitGone("Skifreizeit"); compose.awaitText("Keine Termine in diesem Monat")
        compose.onNodeWithContentDescription("Vorheriger Monat").performClick()
        compose.awaitText("Elternabend")
        compose.onAllNodesWithText("Skifreizeit").assertCountEquals(0)

        // The partner sees the same calendar, as stored.
        compose.tap("Übersicht"); compose.signOutFromMenu()
        // After signing out, logging in with the first email shows the calendar from that account.
        // The deleted spanning event must be absent there, and only one deletable event must
        // remain.
        compose.login(emailA)
        compose.tap("Kalender"); compose.awaitText("Elternabend")
        compose.onAllNodesWithText("Skifreizeit").assertCountEquals(0)
        compose.onAllNodesWithContentDescription("Löschen").assertCountEquals(1)
    }
}
