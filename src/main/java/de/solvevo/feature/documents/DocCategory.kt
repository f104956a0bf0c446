/*
 * Pairs a category key with the label, icon and colour used to display it.
 */
package de.solvevo.feature.documents

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class DocCategory(val key: String, val label: String, val icon: ImageVector, val color: Color)
