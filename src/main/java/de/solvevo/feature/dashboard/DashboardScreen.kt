/*
 * Renders a home dashboard from the state of a DashboardViewModel: a top bar, a greeting picked by
 * the current hour, and three cards (messages, calendar, handover) in a scrolling column. Private
 * helpers draw the card frame, detail rows, empty-state rows and tappable action rows, all
 * coloured from Kido.palette. ISO timestamp strings from the state become epoch millis and are
 * formatted with German patterns in the device zone, or become an empty string when they can't be
 * parsed. Taps never navigate here; each one calls a lambda supplied by the caller.
 */
package de.solvevo.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Circle
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.solvevo.ui.theme.Kido
import de.solvevo.ui.theme.KidoBlue
import de.solvevo.ui.theme.KidoRed
import java.time.Instant
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val CardRed = KidoRed
private val CardBlue = KidoBlue
private val CardPurple = Color(0xFF5E5CE6)

/**
 * Both formatters hold the system default zone read once when these top-level values are
 * initialised, so a zone change while the process runs is not picked up; this one spells the month
 * out, the one below abbreviates it.
 */
private val msgDateFmt = DateTimeFormatter.ofPattern("d. MMMM yyyy, HH:mm", Locale.GERMAN).withZone(ZoneId.systemDefault())
private val eventDateFmt = DateTimeFormatter.ofPattern("d. MMM yyyy, HH:mm", Locale.GERMAN).withZone(ZoneId.systemDefault())

/**
 * Tries OffsetDateTime first, which needs an offset such as "+02:00" or "Z"; recoverCatching runs
 * the Instant.parse fallback only if that throws, and getOrNull turns a second failure into null,
 * as does an empty input.
 */
private fun toMillis(iso: String): Long? =
    if (iso.isEmpty()) null else runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()

/**
 * Returns "" instead of null so DetailRow can simply skip its subtitle line when the date is
 * missing or unparseable.
 */
private fun formatMsgDate(iso: String): String = toMillis(iso)?.let { msgDateFmt.format(Instant.ofEpochMilli(it)) } ?: ""
private fun formatEventDate(iso: String): String = toMillis(iso)?.let { eventDateFmt.format(Instant.ofEpochMilli(it)) } ?: ""

/**
 * Draws the whole dashboard; the caller owns navigation through the four lambdas, and the view
 * model defaults to the one scoped to the current ViewModelStoreOwner.
 */
@Composable
fun DashboardScreen(
    onOpenMessages: () -> Unit,
    onOpenMore: () -> Unit,
    onOpenPartner: () -> Unit,
    onOpenHandover: () -> Unit,
    vm: DashboardViewModel = viewModel(),
) {
    val palette = Kido.palette
    // Collection runs only while the lifecycle is at least STARTED, and each emitted state
    // recomposes the screen.
    val state by vm.state.collectAsStateWithLifecycle()
    // Read during composition, so the greeting changes only when something else triggers
    // recomposition; e.g. hour 4 falls to the else branch and gives "Guten Abend", as does 18 to
    // 23.
    val hour = LocalTime.now().hour
    val greeting = when (hour) {
        in 5..11 -> "Guten Morgen"
        in 12..17 -> "Guten Tag"
        else -> "Guten Abend"
    }
    Column(Modifier.fillMaxSize().background(palette.groupedBackground)) {
        // Top bar: partner chip (left), "Mehr" button (right)
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no partner name the chip is omitted entirely, but the weighted Spacer below
            // still pushes the menu button to the right edge.
            if (state.partnerName.isNotEmpty()) {
                Row(
                    Modifier.clip(RoundedCornerShape(50)).background(palette.card).clickable { onOpenPartner() }
                        .padding(start = 10.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.SwapHoriz, null, Modifier.size(18.dp), tint = palette.accent)
                    Spacer(Modifier.size(6.dp))
                    Text(state.partnerName, color = palette.accent, style = MaterialTheme.typography.labelLarge)
                }
            }
            Spacer(Modifier.weight(1f))
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(50)).background(palette.card).clickable { onOpenMore() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Menu, "Mehr", Modifier.size(22.dp), tint = palette.accent)
            }
        }

        // Greeting + display name
        Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 2.dp, bottom = 6.dp)) {
            Text(greeting, color = palette.primaryText, style = MaterialTheme.typography.displaySmall)
            if (state.displayName.isNotEmpty()) {
                Text(state.displayName, color = palette.secondaryText, style = MaterialTheme.typography.titleLarge)
            }
        }

        // Fills the height left under the fixed top bar and greeting, so only the cards scroll;
        // spacedBy puts 18 dp between every child, including the spacers.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Spacer(Modifier.height(4.dp))

            CategoryCard("Nachrichten", Icons.Rounded.Forum, CardBlue) {
                val msg = state.lastMessage
                if (msg != null) {
                    // A long message is cut to two lines by DetailRow; an unparseable createdAt
                    // leaves just the text.
                    DetailRow(Icons.Rounded.ChatBubble, msg.content, formatMsgDate(msg.createdAt))
                } else EmptyRow("Noch keine Nachrichten")
                // Placed outside the if/else so the chat link appears whether or not a message
                // exists.
                CardActionRow(text = "Chat öffnen", tint = palette.accent) { onOpenMessages() }
            }

            CategoryCard("Kalender", Icons.Rounded.CalendarMonth, CardRed) {
                if (state.upcomingEvents.isEmpty()) {
                    EmptyRow("Keine bevorstehenden Ereignisse")
                } else {
                    state.upcomingEvents.forEachIndexed { i, event ->
                        DetailRow(Icons.Rounded.Circle, event.title, formatEventDate(event.date))
                        // Draws a divider only between events: with three events, dividers follow
                        // indices 0 and 1, none after the last. The 42 dp inset equals 16 dp row
                        // padding + 16 dp icon + 10 dp spacer, so the line starts under the title
                        // text.
                        if (i < state.upcomingEvents.size - 1) {
                            Box(Modifier.fillMaxWidth().padding(start = 42.dp).height(0.5.dp).background(palette.hairline))
                        }
                    }
                }
            }

            CategoryCard("Übergabeprotokoll", Icons.Rounded.SwapHoriz, CardPurple) {
                EmptyRow("Keine offenen Übergaben")
                // Uses the card's purple rather than the palette accent, plus a leading Add icon,
                // unlike the chat action.
                CardActionRow(text = "Neues Protokoll erstellen", tint = CardPurple, leadingIcon = Icons.Rounded.Add) { onOpenHandover() }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Frames a card as a header row, a hairline and the content slot. Padding comes before shadow so
 * the shadow sits inside the 16 dp side margin, and shadow comes before clip so it is drawn
 * outside the clipped rounded shape.
 */
@Composable
private fun CategoryCard(title: String, icon: ImageVector, iconColor: Color, content: @Composable () -> Unit) {
    val p = Kido.palette
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            .shadow(6.dp, RoundedCornerShape(16.dp), spotColor = Color.Black.copy(alpha = .1f))
            .clip(RoundedCornerShape(16.dp)).background(p.card),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(17.dp), tint = iconColor)
            Spacer(Modifier.size(8.dp))
            Text(title, color = p.primaryText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        }
        // Inset 16 dp at the start only, so the hairline runs to the card's right edge.
        Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(0.5.dp).background(p.hairline))
        // The 2 dp vertical padding wraps the whole slot, not each row, so rows inside keep their
        // own spacing.
        Column(Modifier.padding(vertical = 2.dp)) { content() }
    }
}

/**
 * Shows an icon beside a title of at most two lines and an optional subtitle that is dropped when
 * empty.
 */
@Composable
private fun DetailRow(icon: ImageVector, title: String, subtitle: String) {
    val p = Kido.palette
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 9.dp)) {
        // Padding applied after size takes 2 dp off the top of the 16 dp box, so the icon draws
        // smaller and lower than the row's top edge.
        Icon(icon, null, Modifier.size(16.dp).padding(top = 2.dp), tint = p.tertiaryText)
        Spacer(Modifier.size(10.dp))
        // The weight gives the text column all width left after the icon, so long titles wrap
        // instead of overflowing.
        Column(Modifier.weight(1f)) {
            Text(title, color = p.primaryText, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            if (subtitle.isNotEmpty()) Text(subtitle, color = p.secondaryText, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun EmptyRow(text: String) {
    val p = Kido.palette
    // Uses the same 16 dp horizontal inset as the other rows, with slightly taller vertical
    // padding.
    Text(text, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), color = p.tertiaryText, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Draws a hairline above a full-width tappable row; clickable comes before padding so the touch
 * target and ripple include the padding.
 */
@Composable
private fun CardActionRow(text: String, tint: Color, leadingIcon: ImageVector? = null, onClick: () -> Unit) {
    val p = Kido.palette
    Column {
        Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(0.5.dp).background(p.hairline))
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 8 dp spacer is added only with the icon, so rows without one start their text at
            // the 16 dp inset.
            if (leadingIcon != null) { Icon(leadingIcon, null, Modifier.size(20.dp), tint = tint); Spacer(Modifier.size(8.dp)) }
            Text(text, color = tint, style = MaterialTheme.typography.bodyMedium)
            // Pushes the chevron to the right edge whatever the text length.
            Spacer(Modifier.weight(1f))
            Icon(Icons.Rounded.ChevronRight, null, Modifier.size(18.dp), tint = p.tertiaryText)
        }
    }
}
