package de.solvevo.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import de.solvevo.data.model.KidoTask
import de.solvevo.ui.theme.Kido
import de.solvevo.ui.theme.KidoPalette

// Collapsible list of completed tasks; the header row toggles its expansion.
@Composable
private fun DoneSection(
    done: List<KidoTask>,
    doneExpanded: MutableState<Boolean>,
    palette: KidoPalette,
    vm: TasksViewModel,
    state: TasksUiState,
) {
    // The whole header is the tap target, and the padding comes after clickable so the ripple also
    // covers the padded area. Tapping flips the caller-owned state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { doneExpanded.value = !doneExpanded.value }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Erledigt", color = palette.secondaryText, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.size(8.dp))
        // This shows the full count of done tasks, even when fewer rows are listed below.
        Text(done.size.toString(), color = palette.tertiaryText, style = MaterialTheme.typography.bodyMedium)
        // The weighted spacer takes the leftover width, pushing the chevron to the trailing edge.
        Spacer(Modifier.weight(1f))
        // The chevron turns 180° while expanded. It has no content description because the header
        // text already labels the row.
        Icon(
            imageVector = Icons.Rounded.ExpandMore,
            contentDescription = null,
            modifier = Modifier
                .size(22.dp)
                .rotate(if (doneExpanded.value) 180f else 0f),
            tint = palette.tertiaryText,
        )
    }
    if (doneExpanded.value) {
        // At most the first 20 completed tasks are listed.
        done.take(20).forEach { t ->
            RowDivider()
            TaskRow(t, state.partnerUserId, state.partnerName, state.children.toMap()) { vm.toggleDone(t) }
        }
    }
}

@Composable
private fun SectionCard(content: @Composable () -> Unit) {
    val palette = Kido.palette
    // Padding comes before clip, so the card is inset first. Clip comes before background, so the
    // fill gets the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(palette.card),
    ) { content() }
}

@Composable
private fun RowDivider() {
    val palette = Kido.palette
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 52.dp)
            .height(0.5.dp)
            .background(palette.hairline),
    )
}
