package de.solvevo.feature.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import de.solvevo.data.model.KidoTask
import de.solvevo.ui.theme.Kido
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Instant carries no zone, so formatting needs one; the device zone decides which calendar day a
 * due time falls on.
 */
private val dateFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())

@Composable
private fun Chip(icon: ImageVector, text: String, tint: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text(text, style = MaterialTheme.typography.bodySmall, color = tint)
    }
}
@Composable
private fun TaskRow(
    task: KidoTask,
    partnerUserId: String?,
    partnerName: String,
    childNames: Map<String, String>,
    onToggle: () -> Unit,
) {
    val palette = Kido.palette
    val overdue = isOverdue(task)
    // The null check stops an unassigned task from matching when partnerUserId is also null.
    val assignedToPartner = task.assignedTo != null && task.assignedTo == partnerUserId
    // Unknown child ids are dropped; if none resolve, names becomes null so no empty chip is
    // shown.
    val names: List<String>? = task.childIds?.mapNotNull { id -> childNames[id] }?.ifEmpty { null }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = if (task.isDone) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
            contentDescription = if (task.isDone) "Erledigt" else "Offen",
            tint = when {
                task.isDone -> palette.success
                // A done task is never tinted as overdue, because the done branch is checked
                // first.
                overdue -> palette.danger
                else -> palette.tertiaryText
            },
            modifier = Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(50))
                .clickable { onToggle() },
        )
        Spacer(Modifier.size(12.dp))
        // Takes the width left over after the 26dp icon and 12dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                task.title,
                color = if (task.isDone) palette.secondaryText else palette.primaryText,
                textDecoration = if (task.isDone) TextDecoration.LineThrough else null,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Notes are shown only for open tasks and cut to one line.
            if (task.notes.isNotEmpty() && !task.isDone) {
                Text(task.notes, color = palette.secondaryText, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            }
            val due = parseTs(task.dueDate)
            // The spacer and chip row are added only when at least one chip will appear, so rows
            // without metadata keep their height.
            if (due != null || assignedToPartner || names != null) {
                Spacer(Modifier.height(3.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // parseTs yields epoch milliseconds; null hides the date chip.
                    due?.let {
                        Chip(
                            Icons.Rounded.CalendarToday,
                            dateFmt.format(Instant.ofEpochMilli(it)),
                            if (overdue && !task.isDone) palette.danger else palette.secondaryText,
                        )
                    }
                    // Zugeordnete Kinder – nur anzeigen, wenn mindestens ein Name bekannt ist.
                    names?.let {
                        Chip(Icons.Rounded.ChildCare, it.joinToString(", "), palette.secondaryText)
                    }
                    // Zugewiesen an den Partner.
                    if (assignedToPartner) {
                        Chip(Icons.Rounded.Person, partnerName, palette.accent)
                    }
                }
            }
        }
    }
}
