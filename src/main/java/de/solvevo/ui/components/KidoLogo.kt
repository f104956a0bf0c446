/*
 * Draws a square tile of the given size in the accent colour, with rounded corners and an icon in
 * the onAccent colour centred on it.
 */
package de.solvevo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import de.solvevo.ui.theme.Kido

/** App-Logo: Icon auf abgerundeter Akzent-Kachel; [size] in dp. */
@Composable
fun KidoLogo(icon: ImageVector, size: Int) {
    val p = Kido.palette
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape(28)).background(p.accent),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the tile: a size of 80 gives a 40 dp icon. Because this is integer
        // division, 81 also gives 40. The null content description makes the icon decorative.
        Icon(icon, null, Modifier.size((size / 2).dp), tint = p.onAccent)
    }
}
