/*
 * Pairs one category key with its display label, emoji and Compose color.
 */
package de.solvevo.feature.calendar

import androidx.compose.ui.graphics.Color

data class EventCat(
    val key: String,
    val label: String,
    val emoji: String,
    val color: Color,
)
