/*
 * Draws a full-width, 50 dp high rounded button in the accent colour that calls onClick when
 * tapped. The two flags act separately. Disabling dims the fill to 40% and blocks clicks. Loading
 * swaps the label for a spinner and blocks clicks but keeps the full colour.
 */
package de.solvevo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.solvevo.ui.theme.Kido

/**
 * Gefüllter Akzent-Button. Während [loading] zeigt er einen Spinner statt des Textes und ist
 * nicht klickbar.
 */
@Composable
fun KidoPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val p = Kido.palette
    // clip comes before background and clickable, so both the fill and the press ripple stay
    // inside the 14 dp corners. The click is enabled only when enabled is true and loading is
    // false.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) p.accent else p.accent.copy(alpha = 0.4f))
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 22 dp spinner fits inside the fixed 50 dp height, so switching to loading does not
        // change the button's size.
        if (loading) {
            CircularProgressIndicator(Modifier.size(22.dp), color = p.onAccent, strokeWidth = 2.5.dp)
        } else {
            Text(text, color = p.onAccent, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge)
        }
    }
}
