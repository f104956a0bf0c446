package de.solvevo.feature.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.solvevo.data.model.CalendarEvent
import de.solvevo.feature.handover.CardBox
import de.solvevo.feature.handover.RowDivider
import de.solvevo.feature.handover.SectionTitle
import de.solvevo.feature.tasks.TwoSegment
import de.solvevo.ui.components.KidoLargeTitleBar
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.components.KidoTextField
import de.solvevo.ui.theme.Kido
import de.solvevo.ui.theme.KidoBlue
import de.solvevo.ui.theme.KidoGreen
import de.solvevo.ui.theme.KidoIndigo
import de.solvevo.ui.theme.KidoOrange
import de.solvevo.ui.theme.KidoRed
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The categories offered in the add form; the key is what is stored in the event's category. */
private val eventCats = listOf(
    EventCat("school", "Schule", "\uD83C\uDFEB", KidoBlue),
    EventCat("health", "Arzt", "\uD83E\uDE7A", KidoRed),
    EventCat("handover", "Übergabe", "\uD83D\uDD04", KidoIndigo),
    EventCat("leisure", "Freizeit", "\u26BD", KidoGreen),
    EventCat("other", "Sonstiges", "\uD83D\uDCCC", KidoOrange),
)

/** An unknown or missing key shows as the last category, Sonstiges. */
private fun catOf(key: String?): EventCat = eventCats.firstOrNull { it.key == key } ?: eventCats.last()

private val dayFmt = DateTimeFormatter.ofPattern("d. MMM yyyy", Locale.GERMAN)
private val monthFmt = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN)
private val weekdays = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")

/**
 * Dates are stored as instants (local midnight, as the overview filters them) and shown as the
 * local calendar day; a plain date also reads.
 */
private fun localDay(iso: String?): LocalDate? = iso?.let {
    runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() }
        .recoverCatching { _ -> LocalDate.parse(it.take(10)) }.getOrNull()
}

private fun dayIso(d: LocalDate): String = d.atStartOfDay(ZoneId.systemDefault()).toInstant().toString()

/** The event covers every day from its date through its end date (just the date without one). */
private fun CalendarEvent.covers(d: LocalDate): Boolean {
    val start = localDay(date) ?: return false
    val end = localDay(endDate) ?: start
    return !d.isBefore(start) && !d.isAfter(end)
}

private fun dateLine(e: CalendarEvent): String {
    val start = localDay(e.date)?.format(dayFmt) ?: ""
    val end = localDay(e.endDate)?.takeIf { it != localDay(e.date) }?.format(dayFmt)
    return if (end != null) "$start – $end" else start
}

@Composable
fun CalendarScreen(vm: CalendarViewModel = viewModel()) {
    val palette = Kido.palette
    val state by vm.state.collectAsStateWithLifecycle()
    var mode by remember { mutableStateOf(ViewMode.List) }
    var month by remember { mutableStateOf(YearMonth.now()) }
    var showAdd by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(palette.groupedBackground)) {
        KidoLargeTitleBar(
            title = "Kalender",
            background = palette.groupedBackground,
            trailing = {
                Box(
                    modifier = Modifier.size(34.dp).clip(RoundedCornerShape(50)).clickable { showAdd = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Add, contentDescription = "Termin hinzufügen", modifier = Modifier.size(26.dp), tint = palette.accent)
                }
            },
        )

        // Tapping the message dismisses it; the next successful poll clears it as well.
        state.error?.let {
            Text(
                it,
                color = palette.danger,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth().clickable { vm.clearError() }.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = palette.accent, strokeWidth = 2.5.dp)
            }
            state.noPartner -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Noch kein Co-Elternteil verbunden.\nVerbinde dich zuerst über einen Einladungscode.",
                    modifier = Modifier.padding(32.dp),
                    color = palette.secondaryText,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
            }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
            ) {
                TwoSegment("Liste", "Monat", mode == ViewMode.Month) { mode = if (it) ViewMode.Month else ViewMode.List }
                Spacer(Modifier.height(14.dp))
                when (mode) {
                    ViewMode.List -> EventList(state.events, "Noch keine Termine", onDelete = { vm.delete(it) })
                    ViewMode.Month -> {
                        MonthGrid(
                            month = month,
                            events = state.events,
                            onPrev = { month = month.minusMonths(1) },
                            onNext = { month = month.plusMonths(1) },
                        )
                        Spacer(Modifier.height(14.dp))
                        val inMonth = state.events.filter { e -> (1..month.lengthOfMonth()).any { e.covers(month.atDay(it)) } }
                        EventList(inMonth, "Keine Termine in diesem Monat", onDelete = { vm.delete(it) })
                    }
                }
            }
        }
    }

    if (showAdd) {
        AddEventSheet(
            onDismiss = { showAdd = false },
            onSave = { title, category, date, end ->
                vm.add(title, category, dayIso(date), end?.let { dayIso(it) })
                showAdd = false
            },
        )
    }
}

@Composable
private fun EventList(events: List<CalendarEvent>, emptyText: String, onDelete: (CalendarEvent) -> Unit) {
    val palette = Kido.palette
    if (events.isEmpty()) {
        Text(
            emptyText,
            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
            color = palette.tertiaryText,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        return
    }
    events.forEach { e ->
        EventRow(e, onDelete = { onDelete(e) })
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
private fun EventRow(e: CalendarEvent, onDelete: () -> Unit) {
    val palette = Kido.palette
    val cat = catOf(e.category)
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(palette.card).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(50)).background(cat.color.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(cat.emoji, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text(e.title, style = MaterialTheme.typography.titleMedium, color = palette.primaryText)
            Text("${dateLine(e)} · ${cat.label}", style = MaterialTheme.typography.bodyMedium, color = palette.secondaryText)
        }
        Icon(
            Icons.Rounded.Delete,
            contentDescription = "Löschen",
            modifier = Modifier.size(22.dp).clip(RoundedCornerShape(50)).clickable(onClick = onDelete),
            tint = palette.tertiaryText,
        )
    }
}

/** Month grid (weeks start on Monday); each day shows a dot per event in the event's colour. */
@Composable
private fun MonthGrid(month: YearMonth, events: List<CalendarEvent>, onPrev: () -> Unit, onNext: () -> Unit) {
    val palette = Kido.palette
    val today = LocalDate.now()
    val lead = month.atDay(1).dayOfWeek.value - 1
    val days = month.lengthOfMonth()
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(palette.card).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Rounded.ChevronLeft,
                contentDescription = "Vorheriger Monat",
                modifier = Modifier.size(30.dp).clip(RoundedCornerShape(50)).clickable(onClick = onPrev),
                tint = palette.accent,
            )
            Text(
                month.format(monthFmt),
                modifier = Modifier.weight(1f),
                color = palette.primaryText,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Icon(
                Icons.Rounded.ChevronRight,
                contentDescription = "Nächster Monat",
                modifier = Modifier.size(30.dp).clip(RoundedCornerShape(50)).clickable(onClick = onNext),
                tint = palette.accent,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row {
            weekdays.forEach {
                Text(it, Modifier.weight(1f), color = palette.secondaryText, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
            }
        }
        for (week in 0 until (lead + days + 6) / 7) {
            Row {
                for (col in 0 until 7) {
                    val day = week * 7 + col - lead + 1
                    Column(
                        Modifier.weight(1f).height(44.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        if (day in 1..days) {
                            val date = month.atDay(day)
                            Text(
                                "$day",
                                color = if (date == today) palette.accent else palette.primaryText,
                                fontWeight = if (date == today) FontWeight.SemiBold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                events.filter { it.covers(date) }.take(3).forEach {
                                    Box(Modifier.size(5.dp).clip(RoundedCornerShape(50)).background(catOf(it.category).color))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Bottom sheet: title, category, date and an optional end date. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddEventSheet(onDismiss: () -> Unit, onSave: (String, String, LocalDate, LocalDate?) -> Unit) {
    val palette = Kido.palette
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var title by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(eventCats.first().key) }
    var date by remember { mutableStateOf(LocalDate.now()) }
    var end by remember { mutableStateOf<LocalDate?>(null) }
    // Which date the picker edits: false = start, true = end, null = closed.
    var pickingEnd by remember { mutableStateOf<Boolean?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = palette.groupedBackground) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
        ) {
            Text("Neuer Termin", style = MaterialTheme.typography.titleLarge, color = palette.primaryText)
            Spacer(Modifier.height(16.dp))
            KidoTextField(value = title, onValueChange = { title = it }, label = "Titel", modifier = Modifier.fillMaxWidth(), imeAction = ImeAction.Done)
            Spacer(Modifier.height(18.dp))

            SectionTitle("Kategorie")
            CardBox {
                eventCats.forEachIndexed { i, c ->
                    Row(
                        Modifier.fillMaxWidth().clickable { category = c.key }.padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(c.emoji, style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.size(12.dp))
                        Text(c.label, Modifier.weight(1f), color = palette.primaryText, style = MaterialTheme.typography.bodyLarge)
                        if (c.key == category) Icon(Icons.Rounded.Check, "Ausgewählt", tint = c.color, modifier = Modifier.size(22.dp))
                    }
                    if (i < eventCats.size - 1) RowDivider()
                }
            }
            Spacer(Modifier.height(18.dp))

            SectionTitle("Zeitraum")
            CardBox {
                DateRow("Datum", date.format(dayFmt)) { pickingEnd = false }
                RowDivider()
                DateRow("Ende", end?.format(dayFmt) ?: "Optional") { pickingEnd = true }
            }
            Spacer(Modifier.height(24.dp))

            KidoPrimaryButton(text = "Speichern", onClick = { onSave(title, category, date, end) }, modifier = Modifier.fillMaxWidth())
        }
    }

    pickingEnd?.let { isEnd ->
        // The picker works in UTC midnights, so the day is converted in UTC both ways.
        val initial = (if (isEnd) end ?: date else date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val dpState = rememberDatePickerState(initialSelectedDateMillis = initial)
        DatePickerDialog(
            onDismissRequest = { pickingEnd = null },
            confirmButton = {
                Text(
                    "Fertig",
                    modifier = Modifier.clickable {
                        dpState.selectedDateMillis?.let {
                            val picked = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                            if (isEnd) end = picked else date = picked
                        }
                        pickingEnd = null
                    }.padding(16.dp),
                    color = palette.accent,
                    style = MaterialTheme.typography.labelLarge,
                )
            },
        ) { DatePicker(state = dpState) }
    }
}

@Composable
private fun DateRow(label: String, value: String, onClick: () -> Unit) {
    val palette = Kido.palette
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = palette.primaryText, style = MaterialTheme.typography.bodyLarge)
        Text(value, color = palette.accent, style = MaterialTheme.typography.bodyLarge)
    }
}
