/*
 * Holds everything the dashboard screen shows, as one immutable value.
 */
package de.solvevo.feature.dashboard

import de.solvevo.data.model.CalendarEvent
import de.solvevo.data.model.ParentMessage

/**
 * The defaults describe the starting state: loading is true, both names are empty, and there is no
 * message and no events.
 */
data class DashboardUiState(
  val loading: Boolean = true,
  val displayName: String = "",
  val partnerName: String = "",
  val hasMultiplePartners: Boolean = false,
  val lastMessage: ParentMessage? = null,
  val upcomingEvents: List<CalendarEvent> = emptyList(),
)
