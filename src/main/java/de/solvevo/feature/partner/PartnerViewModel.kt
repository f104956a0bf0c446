/*
 * Holds the partner screen's state in a StateFlow and fills it from remote calls for partnerships,
 * names, nicknames and invite codes. Each action runs in viewModelScope and changes the one _state
 * via update and copy, so overlapping coroutines change only their own fields. The selected
 * partner lives both in ActivePartnership.selectedId and in the state: switchTo writes both, while
 * load and refresh only read the shared value. Loading starts from init.
 */
package de.solvevo.feature.partner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.solvevo.data.remote.ActivePartnership
import de.solvevo.data.remote.createPartnerInviteCode
import de.solvevo.data.remote.currentUserId
import de.solvevo.data.remote.joinPartnerWithCode
import de.solvevo.data.remote.loadActivePartnerships
import de.solvevo.data.remote.loadDisplayName
import de.solvevo.data.remote.partnerUserId
import de.solvevo.data.remote.setPartnerNickname
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PartnerViewModel : ViewModel() {

    private val _state = MutableStateFlow(PartnerUiState())
    val state: StateFlow<PartnerUiState> = _state.asStateFlow()

    init {
        load()
    }

    /**
     * Picks each display name in this order: a non-blank nickname, then the partner's non-blank
     * display name (looked up only when a current user id exists), then "Partner".
     */
    private suspend fun currentItems(): List<PartnerItem> {
        val me = currentUserId()
        return loadActivePartnerships().map { p ->
            val name = p.nickname?.takeIf { it.isNotBlank() }
                ?: me?.let { p.partnerUserId(it) }?.let { loadDisplayName(it).takeIf(String::isNotBlank) }
                ?: "Partner"
            PartnerItem(p.id, name)
        }
    }

    /** Laden mit Spinner. */
    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            val items = currentItems()
            // Auswahl nur auf den ersten Partner setzen, wenn noch keiner gewählt ist.
            val selected = ActivePartnership.selectedId.value ?: items.firstOrNull()?.id
            _state.update {
                it.copy(
                    loading = false,
                    partnerships = items,
                    selectedId = selected,
                )
            }
        }
    }

    /** Lädt ohne Spinner neu. */
    fun refresh() {
        viewModelScope.launch {
            val items = currentItems()
            // Same choice as in load: the shared selection if set, else the first item, else null
            // for an empty list. The fallback is not written back to ActivePartnership.
            val selected = ActivePartnership.selectedId.value ?: items.firstOrNull()?.id
            _state.update {
                it.copy(
                    loading = false,
                    partnerships = items,
                    selectedId = selected,
                )
            }
        }
    }

    fun switchTo(id: String) {
        ActivePartnership.selectedId.value = id
        _state.update { it.copy(selectedId = id) }
    }

    /**
     * Whitespace-only names are dropped before any remote call. On success only the matching local
     * item is renamed, with no reload.
     */
    fun rename(id: String, newName: String) {
        val clean = newName.trim()
        if (clean.isEmpty()) return
        viewModelScope.launch {
            if (setPartnerNickname(id, clean)) {
                _state.update {
                    it.copy(partnerships = it.partnerships.map { p ->
                        if (p.id == id) p.copy(name = clean) else p
                    })
                }
            }
        }
    }

    fun generateCode() {
        viewModelScope.launch {
            // The old code is cleared first, so no stale code shows while the new one is being
            // created.
            _state.update { it.copy(generatedCode = null, busy = true) }
            val code = createPartnerInviteCode()
            _state.update { it.copy(generatedCode = code, busy = false) }
        }
    }

    fun join(code: String) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, joinError = null) }
            val ok = joinPartnerWithCode(code)
            if (ok) {
                // Nach Beitritt neu laden.
                load()
                _state.update { it.copy(busy = false) }
            } else {
                _state.update { it.copy(busy = false, joinError = "Code ungültig oder bereits verwendet.") }
            }
        }
    }

    /**
     * Clears only the error; busy and all other fields stay as they are.
     */
    fun clearJoinError() = _state.update { it.copy(joinError = null) }
}
