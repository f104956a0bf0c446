/*
 * Keeps the calendar screen's state for the current user's active partnership in a StateFlow that
 * is filled from the "events" table. The init coroutine records the user id and display name once.
 * Then, for each selected partnership id, it reloads the partnership and re-pulls events every 3
 * seconds; collectLatest cancels the running loop when a new id arrives. add inserts a row and
 * reloads, and delete removes a row and drops it from the local list. Failed remote calls write a
 * message to error, which stays until clearError resets it.
 */
package de.solvevo.feature.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.solvevo.data.model.CalendarEvent
import de.solvevo.data.model.EventInsert
import de.solvevo.data.remote.ActivePartnership
import de.solvevo.data.remote.LocalStore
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

class CalendarViewModel : ViewModel() {

    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _state = MutableStateFlow(CalendarUiState())
    val state: StateFlow<CalendarUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val uid = currentUserId()
            val myName = LocalStore.displayName.value
            // This is set before any partnership is loaded, and add returns silently while
            // currentUserId is still null.
            _state.update { it.copy(currentUserId = uid, myName = myName) }
            // Reload the partnership and restart polling whenever the selected id changes.
            ActivePartnership.selectedId.collectLatest {
                val pship = loadActivePartnership()
                // Events are emptied so the previous partnership's entries never show under the
                // new one, and loading is true only when there is a partnership to fetch.
                _state.update {
                    it.copy(
                        partnershipId = pship?.id,
                        loading = pship != null,
                        noPartner = pship == null,
                        events = emptyList(),
                    )
                }
                // Without a partnership no polling starts, and the collector waits for the next
                // selected id.
                if (pship == null) return@collectLatest
                load()
                // Lightweight realtime polling (re-pull every 3s)
                while (isActive) {
                    delay(3000)
                    load()
                }
            }
        }
    }

    private suspend fun load() {
        // The id is read from state, so this relies on the update above having run first.
        val pid = _state.value.partnershipId ?: return
        try {
            val events = supabase.from("events")
                .select {
                    filter { eq("partnership_id", pid) }
                    order("date", Order.ASCENDING)
                }
                .decodeList<CalendarEvent>()
            _state.update { it.copy(loading = false, events = events, error = null) }
        } catch (e: Exception) {
            // loading is cleared on failure too, so the spinner stops, but the old events are
            // kept.
            _state.update { it.copy(loading = false, error = "Laden fehlgeschlagen: ${e.message}") }
        }
    }

    /** Add a single event. */
    fun add(title: String, category: String, dateIso: String, endIso: String?) {
        val pid = _state.value.partnershipId ?: return
        val uid = _state.value.currentUserId ?: return
        val trimmed = title.trim()
        // A blank title is ignored without setting an error.
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            try {
                supabase.from("events").insert(
                    EventInsert(
                        partnership_id = pid,
                        title = trimmed,
                        date = dateIso,
                        end_date = endIso,
                        created_by = uid,
                        created_by_name = _state.value.myName,
                        type = "event",
                        category = category,
                        status = "confirmed",
                    )
                )
                // The list is re-fetched so the new row appears right away instead of at the next
                // poll.
                load()
            } catch (e: Exception) {
                _state.update { it.copy(error = "Speichern fehlgeschlagen: ${e.message}") }
            }
        }
    }

    /** Delete a single event. */
    fun delete(event: CalendarEvent) {
        viewModelScope.launch {
            try {
                supabase.from("events").delete {
                    filter { eq("id", event.id) }
                }
                // The row is removed locally without re-fetching.
                _state.update { it.copy(events = it.events.filterNot { e -> e.id == event.id }) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Löschen fehlgeschlagen: ${e.message}") }
            }
        }
    }

    fun clearError() { _state.update { it.copy(error = null) } }
}
