/*
 * Holds one report record as an immutable value that kotlinx.serialization converts to and from a
 * form with snake_case keys.
 */
package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but id has a default, so input lacking those keys still decodes; only parentsMood
 * and handoverDate may be null, and both dates are kept as plain strings.
 */
@Serializable
data class HandoverReport(
    val id: String,
    @SerialName("child_ids") val childIds: List<String> = emptyList(),
    @SerialName("health_status") val healthStatus: String = "good",
    val mood: String = "balanced",
    @SerialName("parents_mood") val parentsMood: String? = null,
    @SerialName("homework_done") val homeworkDone: Boolean = false,
    @SerialName("homework_subject") val homeworkSubject: String = "",
    val notes: String = "",
    val items: List<String> = emptyList(),
    val status: String = "created",
    @SerialName("handover_date") val handoverDate: String? = null,
    @SerialName("created_at") val createdAt: String = ""
)
