/*
 * Serializable payload holding the partnership, sender and text for a new message.
 */
package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unlike ParentMessage it has no id or createdAt, and its ID keys serialize in snake_case.
 */
@Serializable
data class MessageInsert(
    @SerialName("partnership_id") val partnershipId: String,
    @SerialName("sender_id") val senderId: String,
    val content: String
)
