package de.solvevo.feature.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.solvevo.ui.theme.Kido

@Composable
private fun Chip(icon: ImageVector, text: String, tint: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The null content description marks the icon as decorative, so screen readers announce
        // only the label. Icon and label share one tint.
        Icon(icon, null, Modifier.size(13.dp), tint)
        Spacer(Modifier.size(4.dp))
        Text(text, color = tint, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun CenteredHint(text: String) {
    val p = Kido.palette
    // Filling all available space centres the hint on an otherwise empty area; the padding keeps
    // wrapped lines away from the edges.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text, textAlign = TextAlign.Center, color = p.secondaryText,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(32.dp),
        )
    }
}
