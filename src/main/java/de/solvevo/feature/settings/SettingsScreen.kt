/*
 * Renders a scrollable settings page of grouped cards and keeps three settings in step with
 * LocalStore. Each setting is copied into Compose state when the screen first composes, and each
 * change writes both that state and the matching LocalStore property. Profile, child mode, upgrade
 * and sign-out taps go to the caller's lambdas. Feedback, support and privacy rows launch outside
 * apps through the Context.open and Context.mail helpers. Account deletion only opens a
 * confirmation dialog, whose action requests deletion by mail, and the private composables below
 * give every row, card and title the same spacing and palette colors.
 */
package de.solvevo.feature.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.SupervisorAccount
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import de.solvevo.data.remote.LocalStore
import de.solvevo.ui.components.DetailScaffold
import de.solvevo.ui.theme.Kido

/**
 * The five lambdas are called as they are from tap handlers, so the caller decides what back,
 * profile, child mode, upgrade and sign-out actually do; the screen never navigates by itself.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onKindMode: () -> Unit,
    onUpgrade: () -> Unit,
    onSignOut: () -> Unit,
) {
    val p = Kido.palette
    val ctx = LocalContext.current
    // remember without keys reads LocalStore only on first composition, so a change made to
    // LocalStore elsewhere while this screen stays composed is not shown here.
    var partnerPhone by remember { mutableStateOf(LocalStore.partnerPhone) }
    var needsConfirm by remember { mutableStateOf(LocalStore.calendarNeedsConfirm) }
    var biometric by remember { mutableStateOf(LocalStore.biometricLock) }
    // Plain remember, not rememberSaveable, so an open delete dialog is not restored if the screen
    // is recreated.
    var showDelete by remember { mutableStateOf(false) }

    DetailScaffold("Einstellungen", onBack) {
        // verticalScroll comes before padding, so the padding sits inside the scroll area and the
        // 24dp bottom gap appears after the last item instead of clipping it.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
        ) {
            SectionTitle("Profil")
            Card { NavRow(Icons.Rounded.Person, "Konto & Profil", onProfile) }

            SectionTitle("Kommunikation")
            Card {
                // Every keystroke updates both the state and LocalStore, so the stored number is
                // exactly what is typed, including an empty string once the field is cleared.
                FieldRow(Icons.Rounded.Phone, "Telefon Co-Elternteil", partnerPhone, "+49 …", KeyboardType.Phone) {
                    // The field displays partnerPhone, not LocalStore, so setting the state is
                    // what makes the typed character appear.
                    partnerPhone = it; LocalStore.partnerPhone = it
                }
            }
            Hint("Wird für Anruf & FaceTime im Chat verwendet.")

            SectionTitle("Kalender")
            Card {
                // Same pattern as the phone field: the Switch shows needsConfirm, so the state
                // must change along with LocalStore or the toggle would not move.
                ToggleRow(Icons.Rounded.CalendarMonth, "Bestätigung durch Co-Elternteil", needsConfirm) {
                    needsConfirm = it; LocalStore.calendarNeedsConfirm = it
                }
            }
            Hint("Wenn aktiv, müssen neue Ereignisse vom Co-Elternteil bestätigt werden. Wenn aus, sind sie sofort für beide sichtbar.")

            SectionTitle("Sicherheit")
            Card {
                ToggleRow(Icons.Rounded.Fingerprint, "Biometrische Sperre", biometric) {
                    biometric = it; LocalStore.biometricLock = it
                }
            }
            Hint("Kido wird gesperrt, sobald du die App verlässt. Beim Öffnen entsperrst du per Fingerabdruck/Gesicht.")

            SectionTitle("Kind-Modus")
            Card { NavRow(Icons.Rounded.SupervisorAccount, "Kind-Modus & PIN", onKindMode) }

            SectionTitle("Feedback & Kontakt")
            Card {
                // Context.mail returns a Result that is discarded here, so a missing mail app
                // leaves the tap with no visible effect.
                ActionRow(Icons.Rounded.Email, "Feedback senden") { ctx.mail("feedback@family-chat.example", "Kido Feedback") }
                Divider()
                ActionRow(Icons.AutoMirrored.Rounded.HelpOutline, "Support kontaktieren") { ctx.mail("support@family-chat.example", "Kido Support") }
            }

            SectionTitle("Datenschutz & Recht")
            Card {
                ActionRow(Icons.Rounded.PrivacyTip, "Datenschutzerklärung") { ctx.open("https://family-chat.example/datenschutz") }
                Divider()
                ActionRow(Icons.Rounded.AccountBalance, "Bundesbeauftragter für Datenschutz") { ctx.open("https://www.bfdi.bund.de") }
            }

            SectionTitle("Abonnement")
            Card {
                // Built inline rather than with NavRow: only the Upgrade pill is clickable, not
                // the whole row.
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Star, null, Modifier.size(22.dp), tint = p.secondaryText)
                    Spacer(Modifier.size(12.dp))
                    Text("Kido Free", Modifier.weight(1f), color = p.primaryText, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Upgrade", color = p.onAccent, style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(p.accent).clickable { onUpgrade() }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    )
                }
            }

            SectionTitle("Konto")
            Card {
                // No callback here; the tap only opens the confirmation dialog below.
                DestructiveRow(Icons.Rounded.DeleteForever, "Konto löschen") { showDelete = true }
                Divider()
                // Unlike deletion, sign-out calls onSignOut at once without confirmation.
                DestructiveRow(Icons.AutoMirrored.Rounded.Logout, "Abmelden") { onSignOut() }
            }

            Spacer(Modifier.height(20.dp))
            Text(
                "Kido – Co-Eltern Kommunikation\nVersion 1.0 • Entwickelt in Deutschland\nAlle Daten werden DSGVO-konform auf EU-Servern verarbeitet.",
                color = p.tertiaryText, style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
        }
    }

    // Composed after DetailScaffold so it overlays the page; a back press or outside tap runs
    // onDismissRequest and clears showDelete.
    if (showDelete) {
        Dialog(onDismissRequest = { showDelete = false }) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(p.card).padding(20.dp)) {
                Text("Konto wirklich löschen?", color = p.primaryText, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(10.dp))
                Text("Alle deine Daten werden unwiderruflich gelöscht. Wir bearbeiten deine Anfrage per E-Mail (DSGVO).",
                    color = p.secondaryText, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Text("Abbrechen", color = p.secondaryText, style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { showDelete = false }.padding(horizontal = 12.dp, vertical = 8.dp))
                    Spacer(Modifier.size(8.dp))
                    // The dialog is closed before the mail app opens, so it is gone when the user
                    // returns; nothing is deleted on the device by this tap.
                    Text("Löschen anfragen", color = p.danger, style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { showDelete = false; ctx.mail("support@family-chat.example", "Konto löschen") }.padding(horizontal = 12.dp, vertical = 8.dp))
                }
            }
        }
    }
}

// Failures (e.g. no app to handle the intent) are swallowed by runCatching.
private fun Context.open(url: String) = runCatching {
    // ACTION_VIEW hands the parsed URI to whatever app claims it, usually a browser for https
    // links.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * The subject is percent-encoded for the mailto query; for example "Konto löschen" becomes
 * "Konto%20l%C3%B6schen", with the space as %20 and ö as its two UTF-8 bytes.
 */
private fun Context.mail(addr: String, subject: String) = runCatching {
    // ACTION_SENDTO with a mailto URI is resolved only by apps that handle that scheme, so the
    // address and subject travel in the URI itself rather than in extras.
    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$addr?subject=${Uri.encode(subject)}")))
}

/**
 * Shows the label in upper case, so "Profil" is drawn as "PROFIL"; the 22dp top padding separates
 * one group from the card above it.
 */
@Composable
private fun SectionTitle(text: String) {
    val p = Kido.palette
    Text(text.uppercase(), color = p.secondaryText, style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(start = 16.dp, top = 22.dp, bottom = 6.dp))
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    val p = Kido.palette
    // clip comes before background, so the card color is cut to the 14dp rounded corners, and the
    // rows inside stack vertically with no gap of their own.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(p.card)) { content() }
}

@Composable
private fun Hint(text: String) {
    // The 16dp start inset matches SectionTitle and the row padding, so the hint text lines up
    // under the row content.
    Text(text, color = Kido.palette.secondaryText, style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp))
}

@Composable
private fun Divider() {
    val p = Kido.palette
    // The 50dp start inset is 16dp row padding plus the 22dp icon plus the 12dp spacer, so the
    // hairline begins under the label text and not under the icon.
    Box(Modifier.fillMaxWidth().padding(start = 50.dp).height(0.5.dp).background(p.hairline))
}

@Composable
private fun NavRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = Kido.palette
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The icon has a null content description because the label next to it already names the
        // row.
        Icon(icon, null, Modifier.size(22.dp), tint = p.accent)
        Spacer(Modifier.size(12.dp))
        Text(label, Modifier.weight(1f), color = p.primaryText, style = MaterialTheme.typography.bodyLarge)
        // The trailing chevron is the only thing that sets NavRow apart from ActionRow, marking
        // rows that lead to another screen.
        Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp), tint = p.tertiaryText)
    }
}

@Composable
private fun ActionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = Kido.palette
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = p.accent)
        Spacer(Modifier.size(12.dp))
        Text(label, Modifier.weight(1f), color = p.primaryText, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun DestructiveRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = Kido.palette
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = p.danger)
        Spacer(Modifier.size(12.dp))
        // Text has no weight, so it takes only its own width; nothing follows it in the row.
        Text(label, color = p.danger, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun ToggleRow(icon: ImageVector, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val p = Kido.palette
    // Vertical padding is 10dp here, where the other row types use 14dp.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = p.accent)
        Spacer(Modifier.size(12.dp))
        Text(label, Modifier.weight(1f), color = p.primaryText, style = MaterialTheme.typography.bodyLarge)
        // The Switch does not flip itself; it passes the new value to onChange, and the change
        // shows only if the caller updates checked.
        Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = p.accent))
    }
}

@Composable
private fun FieldRow(icon: ImageVector, label: String, value: String, placeholder: String, keyboard: KeyboardType, onValueChange: (String) -> Unit) {
    val p = Kido.palette
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = p.accent)
        Spacer(Modifier.size(12.dp))
        Text(label, color = p.primaryText, style = MaterialTheme.typography.bodyLarge)
        // The weighted spacer takes the free width and pushes the text field to the row's end.
        Spacer(Modifier.weight(1f))
        Box(contentAlignment = Alignment.CenterEnd) {
            // The Box stacks the placeholder and the field at CenterEnd; the placeholder is drawn
            // only while value is empty, so it vanishes with the first typed character.
            if (value.isEmpty()) Text(placeholder, color = p.tertiaryText, style = MaterialTheme.typography.bodyLarge)
            // The field is controlled: it shows value and reports edits through onValueChange, so
            // if the caller does not feed the new text back, typing has no visible effect.
            BasicTextField(
                value, onValueChange, singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = p.secondaryText, textAlign = TextAlign.End),
                keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                cursorBrush = SolidColor(p.accent),
            )
        }
    }
}
