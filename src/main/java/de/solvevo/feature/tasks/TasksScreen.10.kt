package de.solvevo.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.solvevo.ui.theme.Kido

/** Segmented toggle between a left and a right label; [onSelect] receives true for the right one. */
@Composable
private fun TwoSegment(left: String, right: String, rightSelected: Boolean, onSelect: (Boolean) -> Unit) {
    val palette = Kido.palette
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(palette.fieldFill)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Each pair maps a segment to the value passed to onSelect: false for the left label, true
        // for the right. Listing false first keeps the left label on the left.
        listOf(false to left, true to right).forEach { (value, label) ->
            val selected = value == rightSelected
            // The 9dp corner is the 12dp outer corner minus the 3dp inset, so the inner and outer
            // curves stay parallel. Clickable comes after clip so the ripple is rounded, and
            // before padding so the whole segment responds to taps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (selected) palette.card else Color.Transparent)
                    .clickable { onSelect(value) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected) palette.primaryText else palette.secondaryText,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
