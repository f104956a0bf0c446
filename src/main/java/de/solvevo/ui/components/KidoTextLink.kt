/*
 * Shows clickable text in the accent colour, with a rounded ripple and padding that make the tap
 * area larger than the text.
 */
package de.solvevo.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import de.solvevo.ui.theme.Kido

/** Text-Link in Akzentfarbe. */
@Composable
fun KidoTextLink(text: String, onClick: () -> Unit) {
    // clip comes before clickable, so the ripple gets 8 dp corners. Padding comes after clickable,
    // so the padded margin is part of the tap target.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = Kido.palette.accent,
        style = MaterialTheme.typography.bodyLarge,
    )
}
