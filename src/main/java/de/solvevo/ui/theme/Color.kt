/*
 * Defines the app's fixed brand hues and builds two complete KidoPalette sets from them, one for
 * light and one for dark appearance. Every role in both sets gets an opaque ARGB color, and the
 * status hues stay the same across the two sets. LocalKidoPalette carries whichever set a theme
 * provides, and Kido.palette reads it back inside composables.
 */
package de.solvevo.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Brand hues shared by the light and dark palettes.
val KidoBlue = Color(0xFF007AFF)
/**
 * Dark-mode accent, also used as the bottom stop of the dark sent-bubble gradient.
 */
val KidoBlueDark = Color(0xFF0A84FF)
/**
 * Pressed accent for light mode only; the dark palette sets its own pressed shade inline.
 */
val KidoBluePressed = Color(0xFF0062CC)
/**
 * Green, red and orange fill success, danger and warning unchanged in both palettes.
 */
val KidoGreen = Color(0xFF34C759)
val KidoRed = Color(0xFFFF3B30)
val KidoOrange = Color(0xFFFF9500)
val KidoIndigo = Color(0xFF5856D6)

val LightKidoPalette =
    KidoPalette(
        accent = KidoBlue,
        accentPressed = KidoBluePressed,
        onAccent = Color.White,
        screenBackground = Color.White,
        groupedBackground = Color(0xFFF2F2F7),
        card = Color.White,
        elevatedBar = Color(0xFFF9F9FB),
        incomingBubble = Color(0xFFE5E5EA),
        onIncomingBubble = Color(0xFF1C1C1E),
        outgoingBubbleTop = Color(0xFF3B9BFF),
        outgoingBubbleBottom = KidoBlue,
        onOutgoingBubble = Color.White,
        fieldFill = Color(0xFFEFEFF4),
        separator = Color(0xFFD1D1D6),
        hairline = Color(0xFFE3E3E8),
        primaryText = Color(0xFF1C1C1E),
        secondaryText = Color(0xFF6C6C70),
        tertiaryText = Color(0xFFAEAEB2),
        tabInactive = Color(0xFF8E8E93),
        success = KidoGreen,
        danger = KidoRed,
        warning = KidoOrange,
        isDark = false,
    )

/**
 * Both background roles are pure black here, so card and fieldFill share one gray that sits above
 * them.
 */
val DarkKidoPalette =
    KidoPalette(
        accent = KidoBlueDark,
        accentPressed = Color(0xFF0A6AD0),
        onAccent = Color.White,
        screenBackground = Color(0xFF000000),
        groupedBackground = Color(0xFF000000),
        card = Color(0xFF1C1C1E),
        elevatedBar = Color(0xFF161618),
        incomingBubble = Color(0xFF262629),
        onIncomingBubble = Color(0xFFF2F2F7),
        outgoingBubbleTop = Color(0xFF2A93FF),
        outgoingBubbleBottom = KidoBlueDark,
        onOutgoingBubble = Color.White,
        fieldFill = Color(0xFF1C1C1E),
        separator = Color(0xFF38383A),
        hairline = Color(0xFF2C2C2E),
        primaryText = Color(0xFFF2F2F7),
        secondaryText = Color(0xFF98989F),
        tertiaryText = Color(0xFF636366),
        tabInactive = Color(0xFF8E8E93),
        success = KidoGreen,
        danger = KidoRed,
        warning = KidoOrange,
        isDark = true,
    )

// Falls back to the light palette when no theme provides one.
val LocalKidoPalette: ProvidableCompositionLocal<KidoPalette> = staticCompositionLocalOf { LightKidoPalette }
