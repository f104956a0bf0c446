/*
 * Builds the bottom navigation bar: a 0.5 dp hairline, then one equal-width column per tab holding
 * an icon and a label. The caller owns the selection. A tap only reports the tab's index through
 * onSelect, and the highlight moves only when the caller passes a new selectedIndex.
 */
package de.solvevo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import de.solvevo.ui.theme.Kido

/** Untere Tab-Leiste: Haarlinie, dann je Tab Icon und Beschriftung. */
@Composable
fun KidoTabBar(tabs: List<KidoTab>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    val p = Kido.palette
    // The bar colour sits on the outer column. It therefore also covers the space that
    // navigationBarsPadding adds below the tabs.
    Column(Modifier.fillMaxWidth().background(p.elevatedBar)) {
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(p.hairline))
        Row(Modifier.fillMaxWidth().navigationBarsPadding()) {
            // Tabs match selectedIndex by their position in the list. An index outside 0 until
            // tabs.size highlights no tab.
            tabs.forEachIndexed { i, tab ->
                val tint = if (i == selectedIndex) p.accent else p.tabInactive
                // weight(1f) splits the width evenly, so four tabs get a quarter each. selectable
                // with Role.Tab reports the selected state to accessibility services.
                Column(
                    Modifier
                        .weight(1f)
                        .selectable(selected = i == selectedIndex, role = Role.Tab, onClick = { onSelect(i) })
                        .padding(top = 7.dp, bottom = 5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon has no content description, so the label below it is what names the
                    // tab.
                    Icon(tab.icon, null, Modifier.size(24.dp), tint = tint)
                    Text(tab.label, color = tint, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
