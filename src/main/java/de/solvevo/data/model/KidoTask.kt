package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Tasks ────────────────────────────────────────────────────────────────────

@Serializable
data class KidoTask(
    val id: String,
    val title: String = "",
    val notes: String = "",
    @SerialName("is_done") val isDone: Boolean = false,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("done_at") val doneAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("assigned_to") val assignedTo: String? = null,
    @SerialName("child_ids") val childIds: List<String>? = null
)
