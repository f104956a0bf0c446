package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Calendar ─────────────────────────────────────────────────────────────────

@Serializable
data class CalendarEvent(
    val id: String,
    val title: String = "",
    val date: String = "",
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("event_type") val eventType: String? = null,
    val category: String? = null,
    val status: String? = null,
    @SerialName("created_by_name") val createdByName: String? = null
)
