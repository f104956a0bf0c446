/*
 * Builds a detail screen as a column: a 48 dp header bar beneath the status bar, a hairline
 * divider, an 8 dp gap, then the caller's content. The header is a Box that layers three
 * separately aligned children: a tappable back row at the start, the title centred across the
 * whole bar width, and an optional trailing slot at the end.
 */
package de.solvevo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import de.solvevo.ui.theme.Kido

/**
 * Klassische Navigation-Bar mit Chevron-Zurück links, Titel in der Mitte und
 * optionalem Element rechts; darunter eine Haarlinie und der Inhalt.
 */
@Composable
fun DetailScaffold(
    title: String,
    onBack: () -> Unit,
    containerColor: Color? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = Kido.palette
    // When no container colour is passed, the palette's grouped background is used for both the
    // screen and the header.
    val bg = containerColor ?: p.groupedBackground
    Column(modifier = Modifier.fillMaxSize().background(bg)) {
        // The background comes before statusBarsPadding, so it also fills the status bar area. The
        // 48 dp height then applies to the space below that inset.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(bg)
                .statusBarsPadding()
                .height(48.dp),
        ) {
            // The clip comes before clickable, so the press ripple keeps the 8 dp rounded corners.
            // The padding comes after it, so the touch area grows beyond the icon and label.
            Row(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onBack)
                    .padding(start = 8.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.ChevronLeft,
                    contentDescription = "Zurück",
                    modifier = Modifier.size(26.dp),
                    tint = p.accent,
                )
                Text("Zurück", color = p.accent, style = MaterialTheme.typography.bodyLarge)
            }
            Text(
                title,
                modifier = Modifier.align(Alignment.Center),
                color = p.primaryText,
                style = MaterialTheme.typography.titleMedium,
            )
            // With no trailing content, nothing is placed at the end edge.
            if (trailing != null) {
                Box(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 10.dp)) { trailing() }
            }
        }
        // A 0.5 dp tall Box filled with the hairline colour draws the divider.
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(p.hairline))
        Spacer(Modifier.height(8.dp))
        // Content runs in the ColumnScope, so callers can use column modifiers such as weight.
        content()
    }
}
