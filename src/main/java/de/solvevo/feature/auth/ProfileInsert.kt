/*
 * Serializable profile payload whose displayName is encoded under the key display_name, while id
 * keeps its name.
 */
package de.solvevo.feature.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileInsert(
    val id: String,
    @SerialName("display_name") val displayName: String,
)
