package de.solvevo.feature.settings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.solvevo.data.model.Profile
import de.solvevo.data.remote.LocalStore
import de.solvevo.data.remote.currentUserId
import de.solvevo.data.remote.supabase
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ── ViewModel ─────────────────────────────────────────────────────────────────

class SettingsViewModel : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * Loads once per ViewModel instance; the coroutine is cancelled when the ViewModel is cleared.
     */
    init { load() }

    // ── Laden ─────────────────────────────────────────────────────────────────

    private fun load() {
        viewModelScope.launch {
            // Without a signed-in user nothing is loaded and the state keeps its defaults.
            val uid = currentUserId() ?: return@launch
            try {
                val profile = supabase.from("profiles")
                    .select(Columns.list("id", "display_name")) {
                        filter { eq("id", uid) }
                    }
                    .decodeList<Profile>()
                    .firstOrNull()
                // No matching row leaves the default state in place.
                if (profile != null) {
                    _state.update {
                        it.copy(displayName = profile.displayName, role = profile.role)
                    }
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Laden fehlgeschlagen: ${e.message}") }
            }
        }
    }

    // ── Speichern ─────────────────────────────────────────────────────────────

    fun updateName(newName: String) {
        val clean = newName.trim()
        // Whitespace-only input is dropped before any state change, so no save starts and saving
        // stays untouched.
        if (clean.isEmpty()) return

        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            // Without a signed-in user, saving set just above has to be cleared here, since the
            // try/finally is never reached.
            val uid = currentUserId() ?: run {
                _state.update { it.copy(saving = false) }
                return@launch
            }

            try {
                Log.d("KidoSave", "upsert start uid=${uid.takeLast(6)} name=$clean")
                supabase.from("profiles")
                    .upsert(ProfileUpsert(uid, clean))
                Log.d("KidoSave", "upsert OK")
                // Name sofort im State eintragen, ohne Reload; LocalStore feeds Mehr and the overview.
                _state.update { it.copy(displayName = clean) }
                LocalStore.setDisplayName(clean)
            } catch (e: Exception) {
                Log.e("KidoSave", "upsert FAIL: ${e.message}")
                _state.update { it.copy(error = "Speichern fehlgeschlagen: ${e.message}") }
            } finally {
                // Runs on success, failure and cancellation alike, so saving never stays true
                // after a save attempt.
                _state.update { it.copy(saving = false) }
            }
        }
    }
}
