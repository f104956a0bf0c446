/*
 * Backs a screen for the handover reports of one partnership. On creation it resolves the current
 * user and the active partnership, then loads that partnership's children and reports from
 * Supabase into a single HandoverUiState flow. The UI observes state, sends new reports through
 * create and dismisses messages with clearError. Each step reads partnershipId from the current
 * state, so loading children, loading reports and creating a report all do nothing until init has
 * stored a partnership.
 */
package de.solvevo.feature.handover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.solvevo.data.model.Child
import de.solvevo.data.model.HandoverInsert
import de.solvevo.data.model.HandoverReport
import de.solvevo.data.remote.currentUserId
import de.solvevo.data.remote.loadActivePartnership
import de.solvevo.data.remote.supabase
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HandoverViewModel : ViewModel() {
    /**
     * Only this class writes the state, and each change goes through update with copy, so fields a
     * step does not name keep their values.
     */
    private val _state = MutableStateFlow(HandoverUiState())
    val state: StateFlow<HandoverUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val uid = currentUserId()
            val p = loadActivePartnership()
            // Loading only continues when there is a partnership to fetch reports for
            _state.update { it.copy(
                partnershipId = p?.id, loading = p != null,
                noPartner = p == null, currentUserId = uid,
            ) }
            if (p == null) return@launch
            // Children load before reports, and loadChildren never touches loading, so the spinner
            // stays until load finishes.
            loadChildren()
            load()
        }
    }

    /**
     * A failed children query is dropped silently: children keeps its previous value and no error
     * is shown.
     */
    private suspend fun loadChildren() {
        val pid = _state.value.partnershipId ?: return
        runCatching { supabase.from("children").select {
            filter { eq("partnership_id", pid) }
            order("name", Order.ASCENDING)
        }.decodeList<Child>() }.onSuccess { list -> _state.update { it.copy(children = list) } }
    }

    /**
     * Fetches the reports newest first and replaces the whole list; on failure the old list stays
     * and only loading and error change.
     */
    private suspend fun load() {
        val pid = _state.value.partnershipId ?: return
        try {
            val list = supabase.from("handover_reports").select {
                filter { eq("partnership_id", pid) }
                order("created_at", Order.DESCENDING)
            }.decodeList<HandoverReport>()
            _state.update { it.copy(loading = false, reports = list, error = null) }
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = "Laden fehlgeschlagen: ${e.message}") }
        }
    }

    fun create(
        childIds: List<String>,
        healthStatus: String,
        mood: String,
        parentsMood: String,
        homeworkDone: Boolean,
        homeworkSubject: String,
        notes: String,
        items: List<String>,
        onDone: () -> Unit,
    ) {
        // Both ids come from init, so a call before init has finished, or without a partner,
        // returns without sending anything or calling onDone.
        val pid = _state.value.partnershipId ?: return
        val author = _state.value.currentUserId ?: return
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            try {
                // childId takes the first selected child, or null when childIds is empty;
                // handoverDate is the current instant as an ISO-8601 string.
                supabase.from("handover_reports").insert(HandoverInsert(
                    partnershipId = pid,
                    createdBy = author,
                    childId = childIds.firstOrNull(),
                    childIds = childIds,
                    healthStatus = healthStatus,
                    mood = mood,
                    parentsMood = parentsMood,
                    handoverDate = Instant.now().toString(),
                    homeworkDone = homeworkDone,
                    homeworkSubject = homeworkSubject.trim(),
                    notes = notes.trim(),
                    items = items,
                ))
                // load catches its own errors, so a failed refresh sets the load error while
                // onDone still runs, because the insert itself succeeded.
                load()
                onDone()
            } catch (e: Exception) {
                _state.update { it.copy(error = "Senden fehlgeschlagen: ${e.message}") }
            } finally {
                // Clears saving after success and failure alike, so the form cannot stay stuck
                // in the saving state.
                _state.update { s -> s.copy(saving = false) }
            }
        }
    }

    /**
     * Resets only error, leaving the reports and the flags as they are.
     */
    fun clearError() = _state.update { it.copy(error = null) }
}
