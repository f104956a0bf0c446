package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Row written when adding a calendar event. The kind goes to event_type, the column CalendarEvent
 * reads it from.
 */
@Serializable
data class EventInsert(
    val partnership_id: String,
    val title: String,
    val date: String,
    val end_date: String?,
    val created_by: String,
    val created_by_name: String,
    @SerialName("event_type") val type: String,
    val category: String,
    val status: String,
)
