/*
 * Immutable calendar screen state whose defaults describe a first load in progress: loading is
 * true, and there are no events, partnership, user or error yet.
 */
package de.solvevo.feature.calendar

import de.solvevo.data.model.CalendarEvent

data class CalendarUiState(
    val loading: Boolean = true,
    val events: List<CalendarEvent> = emptyList(),
    val partnershipId: String? = null,
    val currentUserId: String? = null,
    val myName: String = "",   // Anzeigename des eingeloggten Nutzers
    val noPartner: Boolean = false,
    val error: String? = null,
)
