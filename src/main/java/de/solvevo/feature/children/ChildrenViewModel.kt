/*
 * Holds the child list of the active partnership in one state flow for the UI to observe. At
 * creation it looks up the active partnership once and stores its id or a no-partner flag. Only
 * after that does it load rows from the "children" table, sorted by name. After a successful
 * insert, add reloads the whole list, while delete removes the row from the local list. Failures
 * are stored as an error message in state rather than rethrown.
 */
package de.solvevo.feature.children

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.solvevo.data.model.Child
import de.solvevo.data.model.ChildInsert
import de.solvevo.data.remote.generateChildInviteCode
import de.solvevo.data.remote.loadActivePartnership
import de.solvevo.data.remote.supabase
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChildrenViewModel : ViewModel() {

    private val _state = MutableStateFlow(ChildrenUiState())
    val state: StateFlow<ChildrenUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val partnership = loadActivePartnership()
            _state.update {
                // Loading stays true only when a partnership exists, because only then does load
                // run and clear it.
                it.copy(
                    loading = partnership != null,
                    partnershipId = partnership?.id,
                    noPartner = partnership == null,
                )
            }
            if (partnership != null) load()
        }
    }

    private suspend fun load() {
        // With no stored id this returns without clearing loading; init calls it only after an id
        // is set.
        val pid = _state.value.partnershipId ?: return
        try {
            val children = supabase.from("children")
                .select(columns = Columns.ALL) {
                    filter { eq("partnership_id", pid) }
                    order("name", Order.ASCENDING)
                }
                .decodeList<Child>()
            // Clearing error here also hides an earlier add or delete failure message once a
            // reload succeeds.
            _state.update { it.copy(loading = false, children = children, error = null) }
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = "Laden fehlgeschlagen: ${e.message}") }
        }
    }

    fun add(
        name: String,
        birthdate: String?,
        allergies: String,
        school: String,
        doctorName: String,
        doctorPhone: String,
        notes: String,
    ) {
        // Before the startup lookup has stored an id, or when none exists, add does nothing.
        val pid = _state.value.partnershipId ?: return
        // A name of only spaces, such as "  ", trims to empty and is dropped; birthdate is passed
        // as given, untrimmed.
        val clean = name.trim()
        if (clean.isEmpty()) return
        viewModelScope.launch {
            try {
                supabase.from("children").insert(
                    ChildInsert(
                        partnershipId = pid,
                        name = clean,
                        birthdate = birthdate,
                        allergies = allergies.trim(),
                        school = school.trim(),
                        doctorName = doctorName.trim(),
                        doctorPhone = doctorPhone.trim(),
                        notes = notes.trim(),
                    )
                )
                load()
            } catch (e: Exception) {
                _state.update { it.copy(error = "Speichern fehlgeschlagen: ${e.message}") }
            }
        }
    }

    fun delete(child: Child) {
        viewModelScope.launch {
            try {
                supabase.from("children").delete { filter { eq("id", child.id) } }
                // The local list drops every entry with that id, so the UI updates without another
                // query.
                _state.update { s -> s.copy(children = s.children.filter { it.id != child.id }) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Löschen fehlgeschlagen: ${e.message}") }
            }
        }
    }

    fun generateInvite() {
        viewModelScope.launch {
            // Clearing the old code first means the UI never shows a stale code while a new one is
            // generated.
            _state.update { it.copy(generatingInvite = true, inviteCode = null) }
            val code = generateChildInviteCode()
            _state.update { it.copy(inviteCode = code, generatingInvite = false) }
        }
    }
}
