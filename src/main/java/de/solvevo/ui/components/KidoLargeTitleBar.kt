/*
 * Renders a full-width header row with a bold large title on the left and an optional trailing
 * element pushed to the right edge. The header sits below the status bar.
 */
package de.solvevo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.solvevo.ui.theme.Kido

/**
 * Großer, linksbündiger Titel unter der Statusleiste, optional mit Element rechts.
 */
@Composable
fun KidoLargeTitleBar(
    title: String,
    background: Color? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val p = Kido.palette
    // The background is applied before statusBarsPadding, so the colour also fills the area behind
    // the status bar while the title sits below it. A null background falls back to the palette's
    // screen background. Bottom alignment lines a shorter trailing element up with the title's
    // lower edge.
    Row(
        Modifier
            .fillMaxWidth()
            .background(background ?: p.screenBackground)
            .statusBarsPadding()
            .padding(start = 20.dp, end = 16.dp, top = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(title, color = p.primaryText, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge)
        // The weighted spacer takes all leftover width, which pushes trailing against the end
        // padding. Without trailing it simply leaves the title alone on the left.
        Spacer(Modifier.weight(1f))
        if (trailing != null) trailing()
    }
}
