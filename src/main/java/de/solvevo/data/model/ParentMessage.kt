package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let a row decode without created_at or content, and an empty createdAt gives an empty
 * timeLabel. The id, partnership_id and sender_id fields must always be present.
 */
@Serializable
data class ParentMessage(
    val id: String,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("partnership_id") val partnershipId: String,
    @SerialName("sender_id") val senderId: String,
    val content: String = "",
    @SerialName("attachment_url") val attachmentUrl: String? = null,
    @SerialName("attachment_type") val attachmentType: String? = null,
    val transcript: String? = null
) {
    // Characters 11..16 of createdAt (hours and minutes of an ISO timestamp), or empty if too short
    val timeLabel: String
        get() = if (createdAt.length >= 16) createdAt.substring(11, 16) else ""
}
