/*
 * Parent-side Compose screen that asks for an invite code for a child device and then shows it.
 * Two remembered state values drive it. While `code` is null, a button starts a coroutine that
 * calls `generateChildInviteCode`, stores the result and clears `loading`. The state writes cause
 * recomposition, which replaces the button with the large code display. Both values use plain
 * `remember`, so recreating the activity (for example on rotation) brings back the button.
 */
package de.solvevo.feature.children

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.solvevo.data.remote.generateChildInviteCode
import de.solvevo.ui.components.DetailScaffold
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.theme.Kido

import kotlinx.coroutines.launch

/** Teal Akzent */
private val Teal = Color(0xFF30B0C7)

/** Elternseite: generiert einen Einladungscode für ein Kind-Gerät. */
@Composable
fun KindInviteScreen(onBack: () -> Unit) {
    val colors = Kido.palette
    // The scope is cancelled when this composable leaves composition, so a request still running
    // at that point never writes `code`.
    val scope = rememberCoroutineScope()
    // Null selects the button branch below. Nothing here sets it back to null, so once a code
    // arrives it stays on screen.
    var code by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    DetailScaffold(title = "Kind einladen", onBack = onBack) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(20.dp))
            // A null description marks the icon as decorative, so accessibility services skip it.
            Icon(Icons.Rounded.FamilyRestroom, contentDescription = null,
                modifier = Modifier.size(64.dp), tint = Teal)
            Spacer(Modifier.height(16.dp))
            Text("Kind-Gerät einladen", style = MaterialTheme.typography.titleLarge, color = colors.primaryText)
            Spacer(Modifier.height(8.dp))
            Text(
                "Generiere einen Code und schicke ihn ans Handy deines Kindes. " +
                    "Das Kind gibt den Code ein und gelangt direkt in den gesperrten " +
                    "Kind-Modus.",
                style = MaterialTheme.typography.bodyMedium, color = colors.secondaryText,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))

            if (code == null) {
                KidoPrimaryButton("Code generieren", {
                    // Set before launching so the button shows its loading state in the same frame
                    // as the tap.
                    loading = true
                    // Writing `code` after the suspend call returns makes the screen switch to the
                    // else branch on the next recomposition.
                    scope.launch { code = generateChildInviteCode(); loading = false }
                }, modifier = Modifier.fillMaxWidth(), loading = loading)
            } else {
                Text("Einladungscode", style = MaterialTheme.typography.labelMedium, color = colors.secondaryText)
                Spacer(Modifier.height(8.dp))
                // `code` is a delegated property, so Kotlin cannot smart-cast it after the null
                // check. The check in this same composition keeps the assertion from failing.
                Text(
                    text = code!!,
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Teal.copy(alpha = 0.1f))
                        .padding(vertical = 18.dp),
                    color = Teal, fontSize = 40.sp,
                    fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Der Code ist einmalig verwendbar. Das Kind kann den Kind-Modus " +
                        "nur mit dem Eltern-PIN verlassen.",
                    style = MaterialTheme.typography.labelMedium, color = colors.tertiaryText,
                    textAlign = TextAlign.Center,
                )
            }
            // A weighted child takes all leftover column height, leaving no free space for the
            // column's centered arrangement to distribute.
            Spacer(Modifier.weight(1f))
        }
    }
}
