package de.solvevo.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Theme colors that follow the current appearance.
 *
 * Each surface role maps to a concrete color in both light and dark, so call sites
 * say what a color is *for* instead of spelling out a raw hex. Obtain it via
 * `Kido.palette`.
 */
data class KidoPalette(
    /** App accent (buttons, links, selected tab). */
    val accent: Color,
    /** Dimmed accent for the pressed state. */
    val accentPressed: Color,
    /** Text and glyphs placed on an [accent] fill. */
    val onAccent: Color,
    /** Full-screen root background. */
    val screenBackground: Color,
    /** Grouped/scroll background behind cards. */
    val groupedBackground: Color,
    /** Card on a [groupedBackground]. */
    val card: Color,
    /** Raised bar surface. */
    val elevatedBar: Color,
    /** Received chat bubble fill. */
    val incomingBubble: Color,
    /** Text on an [incomingBubble]. */
    val onIncomingBubble: Color,
    /** Sent bubble gradient: top stop … */
    val outgoingBubbleTop: Color,
    /** … bottom stop. */
    val outgoingBubbleBottom: Color,
    /** Text on the [outgoingBubbleTop]/[outgoingBubbleBottom] gradient. */
    val onOutgoingBubble: Color,
    /** Text-field / control fill. */
    val fieldFill: Color,
    /** Divider line. */
    val separator: Color,
    /** Hairline rule / frame. */
    val hairline: Color,
    /** Primary text. */
    val primaryText: Color,
    /** Secondary text. */
    val secondaryText: Color,
    /** Tertiary text. */
    val tertiaryText: Color,
    /** Inactive tab-bar glyph and label. */
    val tabInactive: Color,
    /** Positive state. */
    val success: Color,
    /** Destructive / error state. */
    val danger: Color,
    /** Caution / alert accent. */
    val warning: Color,
    val isDark: Boolean,
)
