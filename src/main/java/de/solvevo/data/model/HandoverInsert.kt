/*
 * Holds one handover record as a kotlinx.serialization payload, writing its camelCase properties
 * under snake_case keys such as partnership_id and handover_date.
 */
package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default Json settings, childId and childIds are left out of the output while still null or
 * empty, because kotlinx.serialization skips default values unless encodeDefaults is set.
 */
@Serializable
data class HandoverInsert(
    @SerialName("partnership_id")
    val partnershipId: String,
    @SerialName("created_by")
    val createdBy: String,
    @SerialName("child_id")
    val childId: String? = null,
    @SerialName("child_ids")
    val childIds: List<String> = emptyList(),
    @SerialName("health_status")
    val healthStatus: String,
    val mood: String,
    @SerialName("parents_mood")
    val parentsMood: String,
    @SerialName("handover_date")
    val handoverDate: String,
    @SerialName("homework_done")
    val homeworkDone: Boolean,
    @SerialName("homework_subject")
    val homeworkSubject: String,
    val notes: String,
    val items: List<String>
)
