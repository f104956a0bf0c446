/*
 * Renders a settings screen where a parent turns a persistent kid mode on or off and replaces the
 * four-digit parent PIN, both read from and written to LocalStore. The switch writes its new state
 * straight to LocalStore on each change, while the PIN is written only after two typed entries
 * pass a length and equality check. Form state lives in remembered Compose state, so it survives
 * recomposition but is reset when the screen leaves composition. SectionTitle and Card are small
 * local helpers that keep headers and grouped rows looking the same.
 */
package de.solvevo.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SupervisorAccount
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.solvevo.data.remote.LocalStore
import de.solvevo.ui.components.DetailScaffold
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.components.KidoTextField
import de.solvevo.ui.theme.Kido

/** Kind-Modus settings: toggle for a permanently active kid mode and
 *  setting of the 4-digit parent PIN, both stored in [LocalStore]. */
@Composable
fun KindModeScreen(onBack: () -> Unit) {
    val p = Kido.palette
    // Seeded from LocalStore once on first composition. After that, the switch keeps this local
    // copy and the stored value in step by writing both in its callback.
    var permanent by remember { mutableStateOf(LocalStore.kindModePermanent) }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Read once on first composition. Only its length is used, to draw one dot per stored digit
    // without showing the digits.
    val currentPin = remember { LocalStore.kindPin }

    DetailScaffold(title = "Kind-Modus", onBack = onBack) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
        ) {
            Card {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null content description leaves the icon unlabelled for accessibility
                    // services, so only the text next to it is announced.
                    Icon(Icons.Rounded.SupervisorAccount, null, modifier = Modifier.size(22.dp), tint = p.accent)
                    Spacer(Modifier.size(12.dp))
                    // The weight of 1f lets the label take the remaining width, which pushes the
                    // switch to the row's right edge.
                    Text(text = "Kind-Modus dauerhaft aktiv", modifier = Modifier.weight(1f), color = p.primaryText, style = MaterialTheme.typography.bodyLarge)
                    Switch(
                        checked = permanent,
                        onCheckedChange = { on -> permanent = on; LocalStore.kindModePermanent = on },
                        colors = SwitchDefaults.colors(checkedTrackColor = p.accent),
                    )
                }
            }
            Text(
                text = "Wenn aktiviert, startet Kido immer im Kind-Modus. Ideal für das Handy deines Kindes.",
                modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp),
                color = p.secondaryText,
                style = MaterialTheme.typography.labelMedium,
            )

            SectionTitle("Aktueller Eltern-PIN")
            Card {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A stored PIN of four characters shows as four dots, and an empty PIN shows
                    // nothing.
                    Text(text = "●".repeat(currentPin.length), modifier = Modifier.weight(1f), color = p.secondaryText, style = MaterialTheme.typography.titleMedium)
                    Text(text = "(Standard: 1234)", color = p.tertiaryText, style = MaterialTheme.typography.labelMedium)
                }
            }

            SectionTitle("Neuen PIN setzen (4 Ziffern)")
            // Non-digits are dropped before truncating, so pasting "12a345" becomes "1234". This
            // keeps the field at four digits or fewer.
            KidoTextField(newPin, { newPin = it.filter(Char::isDigit).take(4) }, "Neuer PIN", Modifier.fillMaxWidth(), KeyboardType.NumberPassword, true, ImeAction.Next)
            Spacer(Modifier.height(10.dp))
            // Uses the same digit filter as the first field, so both values are compared on equal
            // terms at save time.
            KidoTextField(confirmPin, { confirmPin = it.filter(Char::isDigit).take(4) }, "Wiederholen", Modifier.fillMaxWidth(), KeyboardType.NumberPassword, true, ImeAction.Done)
            if (message != null) {
                Spacer(Modifier.height(10.dp))
                // The colour is picked by the message text: only "PIN gespeichert." contains
                // "gespeichert" and shows in the success colour. Both validation errors show in
                // the danger colour.
                Text(text = message!!, color = if (message!!.contains("gespeichert")) p.success else p.danger, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(16.dp))
            KidoPrimaryButton(
                text = "PIN speichern",
                onClick = {
                    when {
                        // The length check runs first, so a short PIN reports the length error
                        // even if the two fields also differ.
                        newPin.length != 4 -> message = "PIN muss 4 Ziffern haben."
                        // A confirmation shorter than four digits also fails here, since it cannot
                        // equal a four-digit newPin.
                        newPin != confirmPin -> message = "PINs stimmen nicht überein."
                        else -> {
                            // Only this branch writes to LocalStore. Clearing both fields
                            // afterwards sets newPin's length to 0, which disables the button
                            // again through its enabled condition.
                            LocalStore.kindPin = newPin
                            newPin = ""; confirmPin = ""
                            message = "PIN gespeichert."
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = newPin.length == 4,
            )

            SectionTitle("Anleitung")
            Card {
                Column(modifier = Modifier.padding(16.dp)) {
                    listOf(
                        "1. PIN oben setzen",
                        "2. Kind-Modus aktivieren (Schalter oben)",
                        "3. App aufs Handy des Kindes übergeben",
                        "4. Beenden: 3× oben links tippen + PIN",
                    ).forEach { step ->
                        Text(text = step, modifier = Modifier.padding(vertical = 3.dp), color = p.secondaryText, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/**
 * Renders a header in upper case with extra top padding, which separates the grouped cards on the
 * screen.
 */
@Composable
private fun SectionTitle(text: String) {
    val p = Kido.palette
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(start = 16.dp, top = 22.dp, bottom = 6.dp),
        color = p.secondaryText,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    val p = Kido.palette
    // The clip is applied before the background, so the card colour is drawn inside the rounded
    // 14dp shape rather than as a square behind it.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(p.card),
    ) { content() }
}
