package de.solvevo.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.components.KidoTextField
import de.solvevo.ui.theme.KidoPalette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Bottom-sheet content for adding a task: the title and notes fields,
// the due-date row, the partner switch, the optional child list and the save button.
@Composable
private fun ColumnScope.addTaskSheetContent(
    palette: KidoPalette,
    partnerName: String,
    childOptions: List<Pair<String, String>>,
    onSave: (String, String, Boolean, Long, Set<String>) -> Unit,
    title: MutableState<String>,
    notes: MutableState<String>,
    hasDue: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>,
    dueMillis: MutableState<Long>,
    assignPartner: MutableState<Boolean>,
    selectedChildren: MutableState<Set<String>>,
) {
    // Keeps the save button above the system navigation bar inside the sheet.
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
        Text("Neue Aufgabe", style = MaterialTheme.typography.titleLarge, color = palette.primaryText)
        Spacer(Modifier.height(16.dp))

        KidoTextField(
            value = readTitle(title),
            onValueChange = { value -> updateTitle(title, value) },
            label = "Titel",
            modifier = Modifier.fillMaxWidth(),
            imeAction = ImeAction.Next,
        )
        Spacer(Modifier.height(10.dp))
        KidoTextField(
            value = readNotes(notes),
            onValueChange = { value -> updateNotes(notes, value) },
            label = "Notizen (optional)",
            modifier = Modifier.fillMaxWidth(),
            imeAction = ImeAction.Done,
        )

        Spacer(Modifier.height(16.dp))

        // Due date toggle
        Column(Modifier.clip(RoundedCornerShape(14.dp)).background(palette.card)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Fälligkeitsdatum",
                    style = MaterialTheme.typography.bodyLarge,
                    color = palette.primaryText,
                    modifier = Modifier.weight(1f),
                )
                Switch(
                    checked = readHasDue(hasDue),
                    onCheckedChange = { value -> updateHasDue(hasDue, value) },
                    colors = SwitchDefaults.colors(checkedTrackColor = palette.success),
                )
            }
            // The date row is shown only while the switch is on. dueMillis is not cleared when it
            // is turned off, so turning it back on shows the previous date.
            if (readHasDue(hasDue)) {
                // The 16dp start inset matches the rows' horizontal padding, so the divider starts
                // under the text.
                Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(0.5.dp).background(palette.hairline))
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { openDatePicker(showDatePicker) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Fällig am",
                        style = MaterialTheme.typography.bodyLarge,
                        color = palette.primaryText,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = dateFmt.format(Instant.ofEpochMilli(readDueMillis(dueMillis))),
                        style = MaterialTheme.typography.bodyLarge,
                        color = palette.accent,
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // Assign to: segmented control
        Text(
            "Zugewiesen an",
            style = MaterialTheme.typography.labelMedium,
            color = palette.secondaryText,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        )
        TwoSegment("Mir", partnerName, readAssignPartner(assignPartner)) { v -> updateAssignPartner(assignPartner, v) }

        // With no child options the whole section is left out and selectedChildren is never
        // changed here.
        if (childOptions.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text(
                "Kinder (optional)",
                style = MaterialTheme.typography.labelMedium,
                color = palette.secondaryText,
                modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            )
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(palette.card)) {
                // Each pair is read as (id, label). The id goes into the selection set, and only
                // the label is shown.
                childOptions.forEachIndexed { index, (id, label) ->
                    val selected = id in readSelectedChildren(selectedChildren)
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { toggleChild(selected, id, selectedChildren) }
                            .padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.ChildCare, null, Modifier.size(20.dp), tint = palette.secondaryText)
                        Spacer(Modifier.size(12.dp))
                        Text(label, style = MaterialTheme.typography.bodyLarge, color = palette.primaryText, modifier = Modifier.weight(1f))
                        if (selected) Icon(Icons.Rounded.Check, "Ausgewählt", Modifier.size(22.dp), tint = palette.accent)
                    }
                    // Dividers go only between rows, so one child gives none. The 48dp inset lines
                    // up with the label text: 16dp row padding, 20dp icon and a 12dp spacer.
                    if (index < childOptions.size - 1) {
                        Box(Modifier.fillMaxWidth().padding(start = 48.dp).height(0.5.dp).background(palette.hairline))
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        // Saving is disabled while the title is empty or whitespace only.
        KidoPrimaryButton(
            text = "Speichern",
            onClick = {
                saveTask(onSave, title, notes, assignPartner, hasDue, dueMillis, selectedChildren)
            },
            enabled = readTitle(title).isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Top-level, so the zone is captured once at first use; a later change of device time zone is not
 * picked up. The zone is required because an Instant has no calendar fields and cannot be
 * formatted without one. The output is day, month and four-digit year separated by dots.
 */
private val dateFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())
