package de.solvevo.feature.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import de.solvevo.ui.theme.LocalKidoPalette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddTaskSheet(
    members: List<Child>,
    onDismiss: () -> Unit,
    onSave: (title: String, notes: String?, assignPartner: Boolean, dueAt: String?, assignToChildIds: List<String>) -> Unit,
) {
    // These values are plain remember state, so they survive recomposition but are lost on a
    // configuration change.
    val titleState = remember { mutableStateOf("") }
    val notesState = remember { mutableStateOf("") }
    val assignPartnerState = remember { mutableStateOf(false) }
    val hasDueState = remember { mutableStateOf(false) }
    // Until a date is picked, the due time is the moment the sheet was first composed. Turning the
    // option off keeps this value, so turning it back on restores the earlier date.
    val dueMillisState = remember { mutableStateOf(System.currentTimeMillis()) }
    // A set keeps a child from being selected twice. Kotlin's set plus and minus build
    // insertion-ordered sets, so the saved list follows the order of selection.
    val selectedChildrenState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showDatePickerState = remember { mutableStateOf(false) }
    val p = LocalKidoPalette.current

    // Die Fälligkeit wird nur mitgegeben, wenn sie aktiviert ist, und dann als ISO-8601-Zeitpunkt.
    fun save() {
        // Instant.toString always renders UTC with a trailing Z. Notes are never null here; an
        // empty note is passed as an empty string.
        onSave(
            titleState.value,
            notesState.value,
            assignPartnerState.value,
            if (hasDueState.value) Instant.ofEpochMilli(dueMillisState.value).toString() else null,
            selectedChildrenState.value.toList(),
        )
    }

    Dialog(onDismissRequest = onDismiss) {
        EditorialCard(palette = p, padding = 16.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Neue Aufgabe",
                    color = p.ink,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                KidoTextField(
                    label = "Titel",
                    value = titleState.value,
                    onValueChange = { titleState.value = it },
                )
                KidoTextField(
                    label = "Notiz (optional)",
                    value = notesState.value,
                    onValueChange = { notesState.value = it },
                    minLines = 2,
                )
                FilterOption(
                    label = "Fälligkeit mit Uhrzeit",
                    selected = hasDueState.value,
                    onClick = { hasDueState.value = !hasDueState.value },
                )
                if (hasDueState.value) {
                    // Keyed on the millis, so the text is reformatted only when the date changes.
                    // It is formatted in the device time zone.
                    val dateInfo = remember(dueMillisState.value) {
                        val instant = Instant.ofEpochMilli(dueMillisState.value)
                        val date = instant.atZone(ZoneId.systemDefault()).toLocalDate()
                        // Locale.GERMAN keeps weekday and month names German whatever the device
                        // locale is.
                        date.format(DateTimeFormatter.ofPattern("EEEE, dd. MMMM yyyy", Locale.GERMAN))
                    }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Button(
                            onClick = { showDatePickerState.value = true },
                            colors = ButtonDefaults.buttonColors(containerColor = p.accent),
                        ) {
                            Text("Datum: $dateInfo")
                        }
                    }
                }
                FilterOption(
                    label = "${partnerName()} erinnern",
                    selected = assignPartnerState.value,
                    onClick = { assignPartnerState.value = !assignPartnerState.value },
                )

                // With no members, the heading is hidden and an empty list is saved.
                if (members.isNotEmpty()) {
                    Text(
                        "Kindern zuweisen (optional)",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = p.ink,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                    members.forEach { child ->
                        val id = child.id
                        val active = selectedChildrenState.value.contains(id)
                        FilterOption(
                            label = child.name + if (child.isHouseholdMember) " (im Haushalt)" else "",
                            selected = active,
                            onClick = {
                                val current = selectedChildrenState.value
                                selectedChildrenState.value = if (active) current - id else current + id
                            }
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onDismiss) { Text("Abbrechen") }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Saving is blocked only for a blank title. The title itself is passed on
                    // untrimmed.
                    Button(
                        onClick = ::save,
                        enabled = titleState.value.isNotBlank(),
                    ) { Text("Speichern") }
                }
            }
        }
    }

    if (showDatePickerState.value) {
        // This state is created each time the picker opens, so it always starts from the current
        // due value.
        val dpState = rememberDatePickerState(initialSelectedDateMillis = dueMillisState.value)
        DatePickerDialog(
            onDismissRequest = { showDatePickerState.value = false },
            confirmButton = {
                Text(
                    "Fertig",
                    color = p.accent,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.clickable {
                        // With no selection the previous due value is kept, and the picker still
                        // closes.
                        dpState.selectedDateMillis?.let {
                            dueMillisState.value = it
                        }
                        showDatePickerState.value = false
                    }.padding(16.dp)
                )
            },
        ) {
            DatePicker(state = dpState)
        }
    }
}
