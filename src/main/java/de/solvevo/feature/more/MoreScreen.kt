/*
 * Builds the "Mehr" screen as a scrolling column inside DetailScaffold, made of rounded card
 * groups of tappable rows. Every row hands its tap to one of the callbacks passed in, so
 * navigation and sign-out happen in the caller. The only state read here is the display name from
 * LocalStore, which feeds the profile card's avatar and title. The private helpers SectionTitle,
 * GroupCard, MoreRow and RowDivider are composed by hand. GroupCard gives the rows placed inside
 * it one shared rounded background, and a RowDivider is inserted only between two rows.
 */
package de.solvevo.feature.more

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.ListAlt
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.solvevo.data.remote.LocalStore
import de.solvevo.ui.components.Avatar
import de.solvevo.ui.components.DetailScaffold
import de.solvevo.ui.theme.Kido

/** „Mehr"-Tab: Avatar, gruppierte Zeilen, Icons. */
@Composable
fun MoreScreen(
    onBack: () -> Unit,
    onProfile: () -> Unit,
    onHandover: () -> Unit,
    onAudit: () -> Unit,
    onArchive: () -> Unit,
    onExport: () -> Unit,
    onLegal: () -> Unit,
    onKindInvite: () -> Unit,
    onSettings: () -> Unit,
    onSignOut: () -> Unit,
) {
    val p = Kido.palette
    // By default the name is collected only while the lifecycle is at least STARTED, so LocalStore
    // updates reach the card while the screen is visible.
    val name by LocalStore.displayName.collectAsStateWithLifecycle()

    DetailScaffold(title = "Mehr", onBack = onBack) {
        // verticalScroll lets the column grow past the screen height, and the 24dp bottom padding
        // keeps the last card off the edge.
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
        ) {
            // Profil-Karte
            GroupCard {
                // clickable comes before padding, so the whole card, including its 14dp inset, is
                // the touch and ripple area.
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onProfile).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Avatar gets the raw name, which may be empty, because the "Kein Name"
                    // fallback below applies only to the text.
                    Avatar(name = name, size = 46)
                    Spacer(Modifier.size(14.dp))
                    // weight(1f) takes all remaining width, which pushes the chevron to the right
                    // edge.
                    Column(Modifier.weight(1f)) {
                        Text(name.ifEmpty { "Kein Name" }, color = p.primaryText,
                            style = MaterialTheme.typography.titleMedium)
                        Text("Konto & Profil", color = p.secondaryText,
                            style = MaterialTheme.typography.labelMedium)
                    }
                    // A null contentDescription marks the chevron as decorative, so accessibility
                    // services skip it.
                    Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp), tint = p.tertiaryText)
                }
            }

            SectionTitle("Kommunikation & Protokoll")
            GroupCard {
                MoreRow(Icons.Rounded.SwapHoriz, "Übergabeprotokoll", onHandover)
                // Dividers go only between rows, so no line appears at the bottom edge of a card.
                RowDivider()
                MoreRow(Icons.Rounded.ListAlt, "Aktivitäts-Log", onAudit)
                RowDivider()
                MoreRow(Icons.Rounded.Archive, "Archiv & Suche", onArchive)
            }

            SectionTitle("Export & Rechtliches")
            GroupCard {
                MoreRow(Icons.Rounded.PictureAsPdf, "Anwalt-Export (PDF)", onExport)
                RowDivider()
                MoreRow(Icons.Rounded.Gavel, "Rechtliches & Datenschutz", onLegal)
            }

            SectionTitle("Für Kinder")
            GroupCard {
                MoreRow(Icons.Rounded.FamilyRestroom, "Kind-Gerät einladen", onKindInvite)
            }
            // This hint sits outside GroupCard, so it is drawn on the screen background under the
            // card.
            Text(
                "Generiert einen Einladungscode für das Handy deines Kindes. Das Kind " +
                    "gibt den Code ein und landet direkt im gesperrten Kind-Modus.",
                Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp),
                color = p.secondaryText,
                style = MaterialTheme.typography.labelMedium,
            )

            SectionTitle("Einstellungen")
            GroupCard {
                MoreRow(Icons.Rounded.Settings, "Einstellungen", onSettings)
            }

            // The spacer stands in for a section title and sets the sign-out card apart from the
            // groups above it.
            Spacer(Modifier.height(16.dp))
            GroupCard {
                // With danger = true, both the icon and the label take the palette's danger
                // colour, and showChevron = false leaves out the trailing arrow.
                MoreRow(Icons.AutoMirrored.Rounded.Logout, "Abmelden", onSignOut,
                    danger = true, showChevron = false)
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    val p = Kido.palette
    Text(
        text,
        Modifier.padding(start = 16.dp, top = 20.dp, end = 0.dp, bottom = 8.dp),
        color = p.secondaryText,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun GroupCard(content: @Composable () -> Unit) {
    // clip comes before background so the fill is drawn inside the 14dp rounded shape. In the
    // reverse order, the background would paint square corners.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Kido.palette.card),
    ) { content() }
}

@Composable
private fun MoreRow(
    icon: ImageVector, label: String, onClick: () -> Unit,
    danger: Boolean = false, showChevron: Boolean = true,
) {
    val p = Kido.palette
    // As with the profile row, clickable before padding makes the full padded row tappable.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The danger flag switches the icon from accent and the label from primaryText, both to
        // p.danger.
        Icon(icon, null, Modifier.size(22.dp), tint = if (danger) p.danger else p.accent)
        Spacer(Modifier.size(14.dp))
        Text(
            label, Modifier.weight(1f),
            color = if (danger) p.danger else p.primaryText,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (showChevron) {
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(20.dp), tint = p.tertiaryText)
        }
    }
}

@Composable
private fun RowDivider() {
    // A start inset of 52dp equals 16dp row padding plus 22dp icon plus 14dp spacer, so the 0.5dp
    // hairline starts under the label text, not under the icon.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 52.dp)
            .height(0.5.dp)
            .background(Kido.palette.hairline),
    )
}
