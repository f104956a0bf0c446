/*
 * Shows a small caption in the secondary text colour, padded 32 dp on each side and 4 dp on top.
 */
package de.solvevo.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.solvevo.ui.theme.Kido

/** Kleine Abschnitts-Beschriftung über einer Karte, eingerückt wie deren Inhalt. */
@Composable
fun FooterLabel(text: String) {
    Text(
        text,
        Modifier.padding(start = 32.dp, end = 32.dp, top = 4.dp),
        color = Kido.palette.secondaryText,
        style = MaterialTheme.typography.labelMedium,
    )
}
