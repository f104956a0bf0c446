package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TaskInsert(
    @SerialName("partnership_id") val partnershipId: String,
    val title: String,
    val notes: String,
    @SerialName("created_by") val createdBy: String,
    @SerialName("assigned_to") val assignedTo: String?,
    @SerialName("due_date") val dueDate: String?,
    @SerialName("child_id") val childId: String?,
    @SerialName("child_ids") val childIds: List<String>?,
    @SerialName("is_done") val isDone: Boolean
)
