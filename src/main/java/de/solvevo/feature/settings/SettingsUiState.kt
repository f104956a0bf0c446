/*
 * Immutable state whose defaults are an empty name, role "parent", saving false and a null error.
 */
package de.solvevo.feature.settings

data class SettingsUiState(
    val displayName: String = "",
    val role: String = "parent",
    val saving: Boolean = false,
    val error: String? = null,
)
