package de.solvevo.feature.handover

import androidx.compose.ui.graphics.vector.ImageVector

/** A selectable option: key + display label + icon. */
data class Opt(val key: String, val label: String, val icon: ImageVector)
