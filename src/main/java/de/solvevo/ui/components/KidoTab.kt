/*
 * Holds one tab's text label and vector icon as a value.
 */
package de.solvevo.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class KidoTab(val label: String, val icon: ImageVector)
