package de.solvevo.feature.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.solvevo.ui.theme.Kido
import java.text.DateFormat
import java.time.Instant
import java.util.Date

/**
 * Bottom-Sheet zum Erfassen einer neuen Aufgabe. Das Fälligkeitsdatum wird
 * über einen Material3-DatePicker gewählt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddTaskSheet(
    partnerName: String,
    childOptions: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    onSave: (String, String, Boolean, String?, List<String>) -> Unit,
) {
    val palette = Kido.palette
    // Opens fully expanded so the whole form is visible without a half-open step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var title by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Turning hasDue off leaves dueMillis untouched, so turning it back on shows the earlier
    // choice again.
    var hasDue by remember { mutableStateOf(false) }
    // Vorbelegung: morgen um dieselbe Uhrzeit
    var dueMillis by remember { mutableStateOf(System.currentTimeMillis() + 86_400_000L) }
    var assignPartner by remember { mutableStateOf(false) }
    // Children are selected by id. The set keeps insertion order, so the saved list follows the
    // order in which they were ticked.
    var selectedChildren by remember { mutableStateOf(emptySet<String>()) }
    var showDatePicker by remember { mutableStateOf(false) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = palette.groupedBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Neue Aufgabe erfassen",
                color = palette.onBackground,
            )
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Titel") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("TaskTitle"),
            )
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text("Notizen") },
                modifier = Modifier.fillMaxWidth().testTag("TaskNotes"),
            )

            // The date is formatted with the device's default locale and time zone.
            TaskChoiceCard(
                palette = palette,
                title = "Aufgabe mit Fälligkeitsdatum",
                body = if (hasDue) {
                    "fällig ${DateFormat.getDateInstance().format(Date(dueMillis))}"
                } else {
                    "Ohne Datum bleibt sie freibleibend."
                },
                selected = hasDue,
                onClick = { hasDue = !hasDue },
                modifier = Modifier.testTag("TaskDueToggle"),
            )

            if (hasDue) {
                PrimaryButton(
                    text = "Fälligkeitsdatum wählen",
                    onClick = { showDatePicker = true },
                    modifier = Modifier.testTag("TaskDueDate"),
                )
            }

            TaskChoiceCard(
                palette = palette,
                title = "An $partnerName zuweisen",
                body = "Die Aufgabe wird $partnerName zugewiesen.",
                selected = assignPartner,
                onClick = { assignPartner = !assignPartner },
                modifier = Modifier.testTag("TaskSendToPartner"),
            )

            if (childOptions.isNotEmpty()) {
                Text(
                    text = "Für Kinder sichtbar",
                    color = palette.onBackground,
                )
                // Each pair is (id, display name). Only the id is stored.
                childOptions.forEach { (childId, childName) ->
                    val selected = childId in selectedChildren
                    TaskChoiceCard(
                        palette = palette,
                        title = childName,
                        body = "Familientask mit Sichtbarkeit",
                        selected = selected,
                        onClick = {
                            selectedChildren = if (selected) selectedChildren - childId else selectedChildren + childId
                        },
                    )
                }
            }

            PrimaryButton(
                text = "Erfassen",
                onClick = {
                    if (title.isNotBlank()) {
                        // Saving happens only for a non-blank title, and a blank title does
                        // nothing visible. The due value is an ISO-8601 UTC string, e.g. 0 millis
                        // becomes "1970-01-01T00:00:00Z", or null when no due date is wanted.
                        onSave(
                            title.trim(),
                            notes.trim(),
                            assignPartner,
                            if (hasDue) Instant.ofEpochMilli(dueMillis).toString() else null,
                            selectedChildren.toList(),
                        )
                    }
                },
            )
        }
    }

    if (showDatePicker) {
        // The picker state is created fresh each time the dialog opens, so it starts at the
        // current dueMillis. The picker returns the chosen day at midnight UTC, so confirming
        // drops the time of day that dueMillis carried before.
        val dpState = rememberDatePickerState(initialSelectedDateMillis = dueMillis)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        dpState.selectedDateMillis?.let { dueMillis = it }
                        showDatePicker = false
                    },
                ) {
                    Text("Übernehmen", color = palette.onBackground)
                }
            },
        ) {
            DatePicker(state = dpState)
        }
    }
}
