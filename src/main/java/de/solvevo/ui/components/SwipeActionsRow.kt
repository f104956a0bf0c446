/*
 * Wraps row content in a Material swipe-to-dismiss box but uses it for actions instead of
 * dismissal. A swipe past the threshold calls the leading or trailing callback. Because the state
 * change is then refused, the row slides back instead of staying away. While dragging, the
 * background shows the colour, icon and label of the action in the swipe's direction.
 */
package de.solvevo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import de.solvevo.ui.theme.Kido

/**
 * Zeile mit Wisch-Aktionen: nach rechts die optionale führende Aktion, nach links die
 * nachgestellte. Nach der Aktion springt die Zeile zurück.
 */
@Composable
fun SwipeActionsRow(
    leadingLabel: String? = null,
    leadingIcon: ImageVector? = null,
    leadingColor: Color = Color.Unspecified,
    trailingLabel: String,
    trailingIcon: ImageVector,
    trailingColor: Color,
    onLeading: (() -> Unit)? = null,
    onTrailing: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The matching callback runs first, then false is always returned. The state therefore never
    // settles on a dismissed value, and a later swipe can fire the action again. StartToEnd is the
    // leading action. With onLeading null it does nothing.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        when (it) {
            SwipeToDismissBoxValue.StartToEnd -> onLeading?.invoke()
            SwipeToDismissBoxValue.EndToStart -> onTrailing()
            SwipeToDismissBoxValue.Settled -> Unit
        }
        false
    })
    // Without onLeading, only the swipe toward the start edge is enabled. The trailing direction
    // is always available.
    SwipeToDismissBox(
        state = state,
        enableDismissFromStartToEnd = onLeading != null,
        backgroundContent = {
            val leading = state.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            Row(
                Modifier.fillMaxSize()
                    .background(if (leading) leadingColor else trailingColor)
                    .padding(horizontal = 20.dp),
                horizontalArrangement = if (leading) Arrangement.Start else Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Any dismissDirection other than StartToEnd, including the idle state, selects
                // the trailing colour, icon and label.
                val icon = if (leading) leadingIcon else trailingIcon
                if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = Kido.palette.onAccent)
                Spacer(Modifier.size(6.dp))
                // A null leadingLabel shows as empty text. The 6 dp spacer is still placed after
                // the icon.
                Text(if (leading) leadingLabel.orEmpty() else trailingLabel, color = Kido.palette.onAccent,
                    style = MaterialTheme.typography.labelLarge)
            }
        },
    ) {
        // The content sits on the card colour, so the action background stays hidden until the row
        // is dragged.
        Box(Modifier.fillMaxWidth().background(Kido.palette.card)) { content() }
    }
}
