/*
 * Immutable state with defaults: initializing, logged out, no user, role "parent", idle, no error.
 */
package de.solvevo.feature.auth

data class AuthUiState(
    val initializing: Boolean = true,
    val isLoggedIn: Boolean = false,
    val userId: String? = null,
    val role: String = "parent",
    val isBusy: Boolean = false,
    val error: String? = null,
)
