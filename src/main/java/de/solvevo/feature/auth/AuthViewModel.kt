/*
 * Drives the sign-in and sign-up screens for a Supabase-backed app and exposes one observable
 * AuthUiState. Login status comes only from the session-status stream collected in init, so login
 * and register never set isLoggedIn themselves. Register checks a child's family code first, then
 * creates the account, profile and child membership in order. Every action sets isBusy while it
 * runs and turns failures into German user messages through friendlyAuthError.
 */
package de.solvevo.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.solvevo.data.remote.ActivePartnership
import de.solvevo.data.remote.LocalStore
import de.solvevo.data.remote.supabase
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {

    /**
     * Every change replaces the whole state with a copy, so fields not named in a copy keep their
     * earlier values.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // This collector runs for the ViewModel's lifetime. Statuses other than Authenticated
            // and NotAuthenticated are ignored, so initializing stays true until one of those two
            // arrives.
            supabase.auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated -> {
                        val uid = status.session.user?.id
                        // The role falls back to "parent" when there is no user id or loadRole
                        // yields null.
                        val role = uid?.let { loadRole(it) } ?: "parent"
                        _state.value = _state.value.copy(
                            initializing = false,
                            isLoggedIn = true,
                            userId = uid,
                            role = role
                        )
                    }
                    is SessionStatus.NotAuthenticated ->
                        _state.value = _state.value.copy(
                            initializing = false,
                            isLoggedIn = false,
                            userId = null
                        )
                    else -> Unit
                }
            }
        }
    }

    // Every signed-in user is currently treated as a parent.
    private suspend fun loadRole(userId: String): String? {
        return "parent"
    }

    fun login(email: String, password: String) {
        viewModelScope.launch {
            // Starting an attempt clears any earlier error so a stale message is not shown beside
            // the spinner.
            _state.value = _state.value.copy(isBusy = true, error = null)
            try {
                // A successful sign-in changes no state here; the collector in init sets
                // isLoggedIn when the session arrives.
                supabase.auth.signInWith(Email) {
                    this.email = email.trim()
                    this.password = password
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    error = friendlyAuthError(e, "Anmeldung fehlgeschlagen.")
                )
            } finally {
                // This runs after success, failure or an early return, so the busy flag is always
                // reset.
                _state.value = _state.value.copy(isBusy = false)
            }
        }
    }

    fun register(
        email: String,
        password: String,
        displayName: String,
        role: String,
        familyCode: String
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isBusy = true, error = null)
            try {
                // A child's code is looked up before the account is created, so an unknown code
                // leaves the user signed out on this screen, where the message shows.
                val partnership = if (role == "child") {
                    // Find partnership by child_invite_code
                    val rows = supabase.from("partnerships")
                        .select(Columns.list("id")) {
                            filter {
                                // The code is trimmed and uppercased before matching, so " ab12 "
                                // is looked up as "AB12".
                                eq("child_invite_code", familyCode.trim().uppercase())
                                neq("child_invite_code", "")
                            }
                        }
                        .decodeList<PartnershipId>()
                    // A blank code is rejected even if a row matched. The early return skips
                    // account creation, and the finally block still runs.
                    rows.firstOrNull()?.takeIf { familyCode.isNotBlank() } ?: run {
                        _state.value = _state.value.copy(
                            isBusy = false,
                            error = "Kind-Einladungscode nicht gefunden oder bereits verwendet."
                        )
                        return@launch
                    }
                } else null
                supabase.auth.signUpWith(Email) {
                    this.email = email.trim()
                    this.password = password
                }
                // Without a current user after sign-up, registration stops here and no profile or
                // membership rows are written.
                val userId = supabase.auth.currentUserOrNull()?.id
                if (userId == null) {
                    _state.value = _state.value.copy(
                        isBusy = false,
                        error = "Registrierung fehlgeschlagen"
                    )
                    return@launch
                }

                // Create profile
                supabase.from("profiles").insert(
                    ProfileInsert(id = userId, displayName = displayName)
                )
                // The display name is stored locally only after the profile insert returns without
                // throwing.
                LocalStore.setDisplayName(displayName)

                // Only the "child" role writes extra rows; for any other role, registration ends
                // after the profile.
                when (role) {
                    "child" -> {
                        supabase.from("child_members").insert(
                            ChildMemberInsert(
                                partnershipId = partnership!!.id,
                                userId = userId,
                                name = displayName
                            )
                        )
                        // Invalidate the one-time code
                        supabase.from("partnerships")
                            .update({ set("child_invite_code", "") }) {
                                // The code is cleared only after the membership insert, so a later
                                // registration with the same code finds no row.
                                filter { eq("id", partnership.id) }
                            }
                    }
                }
            } catch (e: Exception) {
                // A failure at any step shows the mapped message. Rows written before the failing
                // step are not removed.
                _state.value = _state.value.copy(
                    error = friendlyAuthError(e, "Registrierung fehlgeschlagen.")
                )
            } finally {
                _state.value = _state.value.copy(isBusy = false)
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            try {
                // Once the session ends, the init collector sees NotAuthenticated and marks the
                // user logged out.
                supabase.auth.signOut()
            } catch (e: Exception) {
                // Sign-out errors are ignored; local data is cleared regardless.
            }
            // Local data is cleared even when the remote sign-out threw.
            LocalStore.setDisplayName("")
            ActivePartnership.selectedId.value = null
        }
    }

    fun clearError() { _state.value = _state.value.copy(error = null) }

    /**
     * Each check is a case-insensitive substring match, and the first matching branch wins. A
     * message such as "Invalid login credentials" maps to the wrong-password text. A null message
     * becomes empty and falls through to the caller's fallback.
     */
    private fun friendlyAuthError(e: Exception, fallback: String): String {
        val m = e.message ?: ""
        return when {
            m.contains("invalid_credentials", true)
                || m.contains("Invalid login", true) ->
                "E-Mail oder Passwort ist falsch."
            m.contains("already registered", true)
                || m.contains("already been registered", true) ->
                "Diese E-Mail ist bereits registriert."
            m.contains("Email not confirmed", true) ->
                "Bitte bestätige zuerst deine E-Mail-Adresse."
            m.contains("Password should be", true)
                || m.contains("weak", true) ->
                "Das Passwort ist zu schwach (mindestens 6 Zeichen)."
            // Network problems are recognised by text fragments in the message, not by exception
            // type.
            m.contains("UnknownHost", true)
                || m.contains("timeout", true)
                || m.contains("Unable to resolve", true)
                || m.contains("Failed to connect", true) ->
                "Keine Verbindung. Bitte prüfe dein Internet."
            else -> fallback
        }
    }
}
