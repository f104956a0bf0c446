/*
 * Holds the chat screen's state for the currently selected partnership and exposes it as a
 * read-only StateFlow. On start it records the current user id, then on each emission of
 * ActivePartnership.selectedId it loads the partnership, resets the state and fetches that
 * partnership's rows from the messages table, once at once and then every 3 seconds. collectLatest
 * cancels the previous fetch-and-poll run when a new selection arrives. send inserts a row and
 * reloads, and failures from loading or sending stay in the error field until clearError resets
 * it.
 */
package de.solvevo.feature.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.solvevo.data.model.MessageInsert
import de.solvevo.data.model.ParentMessage
import de.solvevo.data.remote.ActivePartnership
import de.solvevo.data.remote.currentUserId
import de.solvevo.data.remote.loadActivePartnership
import de.solvevo.data.remote.supabase
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MessagesViewModel : ViewModel() {

    private val _state = MutableStateFlow(MessagesUiState())
    val state: StateFlow<MessagesUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // set currentUserId once at init
            _state.update { it.copy(currentUserId = currentUserId()) }

            // Observe active partnership
            ActivePartnership.selectedId.collectLatest {
                val partnership = loadActivePartnership()
                // Reset UI immediately for the newly selected partnership
                _state.update {
                    // Messages are emptied so the previous partnership's list is never shown under
                    // the new id, and loading is true only when there is something to fetch.
                    it.copy(
                        loading        = partnership != null,
                        messages       = emptyList(),
                        partnershipId  = partnership?.id,
                        noPartner      = partnership == null,
                    )
                }
                // With no partnership, nothing polls until the next selection arrives.
                if (partnership == null) return@collectLatest
                load()   // single immediate reload
                // Poll every 3 seconds while the launching scope is active.
                while (isActive) {
                    // delay is cancellable, so a new selection or the ViewModel being cleared ends
                    // this loop here.
                    delay(3_000)
                    load()
                }
            }
        }
    }

    private suspend fun load() {
        // The id comes from current state, so load always fetches for the partnership last set by
        // the collector.
        val pid = _state.value.partnershipId ?: return
        try {
            val messages = supabase
                .from("messages")
                .select { filter { eq("partnership_id", pid) }; order("created_at", Order.ASCENDING) }
                .decodeList<ParentMessage>()
            // The whole list is replaced, oldest first, and any earlier error is cleared.
            _state.update { it.copy(loading = false, messages = messages, error = null) }
        } catch (e: Exception) {
            // On failure the previous messages stay visible; only loading stops.
            _state.update { it.copy(loading = false, error = e.message) }
        }
    }

    fun send(text: String) {
        val content = text.trim()
        val pid = _state.value.partnershipId ?: return
        val uid = _state.value.currentUserId ?: return
        // Blank input such as "   " trims to empty and is dropped without an error.
        if (content.isEmpty()) return

        viewModelScope.launch {
            try {
                supabase.from("messages").insert(
                    MessageInsert(pid, uid, content)
                )
                load() // reload so the sent message appears
            } catch (e: Exception) {
                _state.update { it.copy(error = "Senden fehlgeschlagen: ${e.message}") }
            }
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }
}
