/*
 * Drives the task screen: it records the current user, then follows the selected partnership,
 * resolving the partner and loading children and tasks from Supabase tables. While a partnership
 * is active, tasks are re-fetched every three seconds; add, toggle and delete write to the tasks
 * table, then refresh or patch local state. Every result and failure lands in one TasksUiState
 * flow.
 */
package de.solvevo.feature.tasks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.solvevo.data.model.Child
import de.solvevo.data.model.KidoTask
import de.solvevo.data.model.Profile
import de.solvevo.data.model.TaskInsert
import de.solvevo.data.remote.ActivePartnership
import de.solvevo.data.remote.currentUserId
import de.solvevo.data.remote.loadActivePartnership
import de.solvevo.data.remote.supabase
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TasksViewModel : ViewModel() {

    private val _state = MutableStateFlow(TasksUiState())
    val state: StateFlow<TasksUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val uid = currentUserId()
            _state.update { it.copy(currentUserId = uid) }

            // Auf Partnerschaftswechsel reagieren
            ActivePartnership.selectedId.collectLatest {
                // collectLatest cancels this block, including the polling loop below, whenever a
                // new partnership id is emitted, so only one poller runs at a time.
                val p = loadActivePartnership()
                // The partner is whichever member of the pair is not the current user.
                val partnerUid = p?.let {
                    if (it.user1Id == uid) it.user2Id else it.user1Id
                }
                val partnerName = (p?.nickname?.takeIf { it.isNotBlank() } ?: "Co-Elternteil")
                // Tasks are cleared so the previous partnership's list is never shown; loading
                // stays true only when there is something to load.
                _state.update {
                    it.copy(
                        loading = p != null,
                        partnershipId = p?.id,
                        partnerUserId = partnerUid,
                        partnerName = partnerName,
                        noPartner = p == null,
                        tasks = emptyList()
                    )
                }
                // The state above must be committed first, because loadChildren and load both read
                // partnershipId from it.
                if (p != null) {
                    loadChildren()
                    load()
                    // Alle 3 Sekunden neu laden, solange der Scope aktiv ist
                    while (isActive) {
                        // Each poll replaces the list wholesale and clears error, so a failure
                        // message survives only until the next successful fetch.
                        delay(3000)
                        load()
                    }
                } else {
                    _state.update { it.copy(loading = false) }
                }
            }
        }
    }

    /**
     * Returns the profile's display_name, or an empty string when no row matches or the query
     * throws.
     */
    private suspend fun loadDisplayName(userId: String): String {
        return try {
            supabase.from("profiles")
                .select(Columns.list("id", "display_name")) { filter { eq("id", userId) } }
                .decodeList<Profile>()
                .firstOrNull()?.displayName.orEmpty()
        } catch (_: Exception) { "" }
    }

    private suspend fun loadChildren() {
        val pid = _state.value.partnershipId ?: return
        // On failure the previous children list is kept and no error is shown.
        runCatching {
            supabase.from("children")
                .select(Columns.list("id", "name")) {
                    filter { eq("partnership_id", pid) }
                    order("name", Order.ASCENDING)
                }
                .decodeList<Child>()
        }.onSuccess { list ->
            _state.update { it.copy(children = list.map { c -> c.id to c.name }) }
        }
    }

    private suspend fun load() {
        val pid = _state.value.partnershipId ?: return
        try {
            val list = supabase.from("tasks")
                .select {
                    filter { eq("partnership_id", pid) }
                    order("created_at", Order.DESCENDING)
                }
                .decodeList<KidoTask>()
            // Rows arrive newest-created first; TasksUiState re-sorts them into its open and done
            // views.
            _state.update { it.copy(loading = false, tasks = list, error = null) }
        } catch (e: Exception) {
            // The existing tasks are kept; only loading and error change.
            _state.update { it.copy(loading = false, error = "Laden fehlgeschlagen: ${e.message}") }
        }
    }

    fun add(
        title: String,
        notes: String,
        assignToPartner: Boolean,
        dueDateIso: String?,
        childIds: List<String>
    ) {
        val pid = _state.value.partnershipId ?: return
        val uid = _state.value.currentUserId ?: return
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) return
        // Null when the task is not for the partner or no partner is known.
        val assignedTo = if (assignToPartner) _state.value.partnerUserId else null

        viewModelScope.launch {
            try {
                // childId carries only the first selected child, and childIds is sent as null
                // rather than an empty list when none are chosen.
                supabase.from("tasks").insert(
                    TaskInsert(
                        partnershipId = pid,
                        title = cleanTitle,
                        notes = notes.trim(),
                        createdBy = uid,
                        assignedTo = assignedTo,
                        dueDate = dueDateIso,
                        childId = childIds.firstOrNull(),
                        childIds = childIds.ifEmpty { null },
                        isDone = false
                    )
                )
                load()
            } catch (e: Exception) {
                _state.update { it.copy(error = "Speichern fehlgeschlagen: ${e.message}") }
            }
        }
    }

    fun toggleDone(task: KidoTask) {
        viewModelScope.launch {
            val newValue = !task.isDone
            // Reopening clears done_at; completing stamps the current instant as an ISO-8601 UTC
            // string, which parseTs reads back for sorting.
            val doneAt = if (newValue) Instant.now().toString() else null
            try {
                supabase.from("tasks").update({
                    set("is_done", newValue)
                    set("done_at", doneAt)
                }) { filter { eq("id", task.id) } }
                load()
            } catch (e: Exception) {
                _state.update { it.copy(error = "Aktualisieren fehlgeschlagen: ${e.message}") }
            }
        }
    }

    fun delete(task: KidoTask) {
        viewModelScope.launch {
            try {
                supabase.from("tasks").delete {
                    filter { eq("id", task.id) }
                }
                // Removed locally instead of reloading; the next poll reconciles with the server.
                _state.update { st ->
                    st.copy(tasks = st.tasks.filterNot { it.id == task.id })
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Löschen fehlgeschlagen: ${e.message}") }
            }
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }
}

// ─── Date helpers ───────────────────────────────────────────────────────

fun parseTs(s: String?): Long? {
    if (s.isNullOrEmpty()) return null
    // Tries offset-aware, then instant, then offset-free formats, the last read as UTC; null,
    // empty or a string none of the three accept yields null.
    return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(s).toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli() }
        .getOrNull()
}

fun KidoTask.isOverdue(): Boolean {
    if (isDone) return false
    // No due date, or one parseTs rejects, means never overdue.
    val due = dueDate?.let { parseTs(it) } ?: return false
    // Compared to the device clock in epoch millis, so a task becomes overdue the moment its due
    // instant passes.
    return due < System.currentTimeMillis()
}
