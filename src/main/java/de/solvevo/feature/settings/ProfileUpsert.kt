/*
 * Serializable profile payload; kotlinx.serialization writes displayName under the JSON key
 * display_name.
 */
package de.solvevo.feature.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpsert(
    val id: String,
    @SerialName("display_name") val displayName: String,
)
