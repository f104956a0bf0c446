/*
 * A user profile that is read and written with kotlinx serialization.
 */
package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id; role defaults to parent.
 */
@Serializable
data class Profile(
    val id: String,
    val role: String = "parent",
    @SerialName("display_name") val displayName: String = ""
)
