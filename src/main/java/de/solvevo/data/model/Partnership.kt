/*
 * A two-user pairing that is read and written with kotlinx serialization.
 */
package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id and user1_id; any other missing field takes its default.
 */
@Serializable
data class Partnership(
    val id: String,
    val status: String = "pending",
    @SerialName("user1_id") val user1Id: String,
    @SerialName("user2_id") val user2Id: String? = null,
    val nickname: String? = null
)
