/*
 * Draws a round badge that shows up to two initials of a name. The text is in one of six fixed
 * colours, and the background is that colour at low opacity. The colour is picked from the name's
 * hash, so a given name always gets the same colour.
 */
package de.solvevo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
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
import de.solvevo.ui.theme.KidoBlue
import de.solvevo.ui.theme.KidoGreen
import de.solvevo.ui.theme.KidoIndigo
import de.solvevo.ui.theme.KidoOrange

/** Avatar mit deterministisch gefärbter Initial-Kachel. */
@Composable
fun Avatar(name: String, size: Int) {
    // Splits on single spaces and drops blank pieces, so double spaces add no empty words. Takes
    // the first letter of at most two words: "anna  maria schmidt" gives "AM". No usable word
    // gives "?".
    val initials = name.split(" ").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
    // The same name always gets the same colour. The empty name hashes to 0 and takes the first
    // colour; a hash of 13 gives 13 % 6 = 1, the second colour.
    val tint = AvatarColors[kotlin.math.abs(name.hashCode()) % AvatarColors.size]
    // RoundedCornerShape(50) means 50 percent, so the square box of size dp becomes a full circle.
    // The fill is the tint at 18% opacity, so the initials drawn in full tint stand out against
    // it.
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape(50))
            .background(tint.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(initials, color = tint, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Avatar picks its index with the modulus of this list's size. Adding or removing a colour
 * therefore moves existing names to different colours.
 */
private val AvatarColors = listOf(
    KidoBlue, KidoIndigo, Color(0xFFFF2D55),
    KidoOrange, KidoGreen, Color(0xFF5AC8FA),
)
