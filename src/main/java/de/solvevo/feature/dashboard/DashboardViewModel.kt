/*
 * Keeps the dashboard screen's state current by polling the backend. Whenever
 * ActivePartnership.selectedId emits, the running loop is cancelled and a new one calls loadOnce
 * every five seconds. Each call gathers the user's name, the partner's name, whether more than one
 * partnership exists, the newest message and up to three upcoming events, then writes them into
 * _state in one update. The query helpers catch any Exception and return null, an empty list or an
 * empty string, so a failed poll gives blank data instead of ending the loop.
 */
package de.solvevo.feature.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.solvevo.data.model.CalendarEvent
import de.solvevo.data.model.ParentMessage
import de.solvevo.data.model.Profile
import de.solvevo.data.remote.ActivePartnership
import de.solvevo.data.remote.LocalStore
import de.solvevo.data.remote.currentUserId
import de.solvevo.data.remote.loadActivePartnership
import de.solvevo.data.remote.loadActivePartnerships
import de.solvevo.data.remote.partnerUserId
import de.solvevo.data.remote.supabase
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DashboardViewModel : ViewModel() {

    /**
     * Only loadOnce writes here; the UI reads it through state.
     */
    private val _state = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Poll every 5 seconds; restarts whenever the selected partnership changes.
            ActivePartnership.selectedId.collectLatest {
                // collectLatest cancels this loop when a new id arrives, so only one polling loop
                // runs at a time.
                while (isActive) {
                    loadOnce(); delay(5000)
                }
            }
        }
    }

    private suspend fun loadOnce() {
        // If this is null, the partner id is never resolved, so a partnership without a nickname
        // shows "Partner".
        val me = currentUserId()
        // A name not yet stored on this device (e.g. after a login) is read from the profile.
        val meName = LocalStore.displayName.value
            .ifEmpty { me?.let { loadDisplayName(it) }.orEmpty().also { LocalStore.setDisplayName(it) } }
        // Only the count is used, to set hasMultiplePartners.
        val all = loadActivePartnerships()
        val partnership = loadActivePartnership()
        // No partnership gives an empty name. A partnership with a null or blank nickname shows
        // the partner's display name, else "Partner".
        val partnerName = partnership?.let { it.nickname?.takeIf { n -> n.isNotBlank() }
            ?: me?.let { u -> it.partnerUserId(u) }?.let { id -> loadDisplayName(id) }?.takeIf { n -> n.isNotBlank() } ?: "Partner" } ?: ""
        val lastMsg = partnership?.id?.let { loadLastMessage(it) }
        val upcomingEvents = partnership?.id?.let { loadUpcomingEvents(it) } ?: emptyList()
        // Every poll overwrites all of these fields. loading turns false after the first pass,
        // even if the queries failed.
        _state.update {
            it.copy(
                loading = false,
                displayName = meName,
                partnerName = partnerName,
                hasMultiplePartners = all.size > 1,
                lastMessage = lastMsg,
                upcomingEvents = upcomingEvents
            )
        }
    }

    /**
     * Sorting created_at descending with limit 1 yields the newest message; no rows or any failure
     * give null.
     */
    private suspend fun loadLastMessage(partnershipId: String): ParentMessage? {
        return try {
            supabase.from("messages")
                .select {
                    filter { eq("partnership_id", partnershipId) }
                    order("created_at", Order.DESCENDING)
                    limit(1)
                }
                .decodeList<ParentMessage>()
                .firstOrNull()
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun loadUpcomingEvents(partnershipId: String): List<CalendarEvent> = try {
        // Local midnight as a UTC instant string. For example, at UTC+2 it becomes 22:00Z of the
        // previous day, so every event dated from local midnight on passes gte.
        val todayIso = LocalDate.now()
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toString()

        supabase.from("events")
            .select {
                filter {
                    eq("partnership_id", partnershipId)
                    gte("date", todayIso)
                }
                order("date", Order.ASCENDING)
                // Keeps the three earliest events from today onward, in date order.
                limit(3)
            }
            .decodeList<CalendarEvent>()
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * Fetches only id and display_name. A missing profile, a null name or a failure all give an
     * empty string, which loadOnce treats as no name.
     */
    private suspend fun loadDisplayName(userId: String): String = try {
        supabase.from("profiles")
            .select(Columns.list("id", "display_name")) {
                filter { eq("id", userId) }
            }
            .decodeList<Profile>()
            .firstOrNull()
            ?.displayName ?: ""
    } catch (_: Exception) {
        ""
    }
}
