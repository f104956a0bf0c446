/*
 * Builds the "Mehr" screen as one rounded card holding two tappable rows separated by an indented
 * hairline. The screen keeps no state; each row only calls the callback the caller passed in.
 */
package de.solvevo.feature.more

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import de.solvevo.ui.components.KidoLargeTitleBar
import de.solvevo.ui.theme.Kido

/**
 * "Mehr" tab: a single grouped section with two rows, Dokumente and Kinder.
 * Rendered with the shared [KidoLargeTitleBar] + grouped-card + hairline system; each row has an
 * accent icon, a label and a trailing chevron.
 */
@Composable
fun MoreTabScreen(
    onDocuments: () -> Unit,
    onChildren: () -> Unit,
) {
    val c = Kido.palette
    // The title bar gets the same groupedBackground as this column, so bar and page read as one
    // surface.
    Column(Modifier.fillMaxSize().background(c.groupedBackground)) {
        KidoLargeTitleBar(title = "Mehr", background = c.groupedBackground)
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Clip comes before background, so the card colour and the row ripples are cut to the
            // 14dp rounded corners.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.card),
            ) {
                NavRow(icon = Icons.Rounded.Description, label = "Dokumente", onClick = onDocuments)
                // A divider sits only between rows, never above the first or below the last.
                RowDivider()
                NavRow(icon = Icons.Rounded.FamilyRestroom, label = "Kinder", onClick = onChildren)
            }
        }
    }
}

@Composable
private fun NavRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    val c = Kido.palette
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, so it is decorative and the label text carries
        // the meaning.
        Icon(icon, null, tint = c.accent, modifier = Modifier.size(22.dp))
        Spacer(Modifier.size(14.dp))
        // A weight of 1f lets the label take the free width, which pushes the chevron to the
        // trailing edge.
        Text(label, color = c.primaryText, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Icon(Icons.Rounded.ChevronRight, null, tint = c.tertiaryText, modifier = Modifier.size(20.dp))
    }
}

@Composable
private fun RowDivider() {
    val c = Kido.palette
    // A start inset of 52dp equals the 16dp row padding plus the 22dp icon plus the 14dp spacer,
    // so the line begins under the label text.
    Box(Modifier.fillMaxWidth().padding(start = 52.dp).height(0.5.dp).background(c.hairline))
}
