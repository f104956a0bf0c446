package de.solvevo.feature.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Zeile zum Einfügen eines Kind-Mitglieds. */
@Serializable
data class ChildMemberInsert(
    @SerialName("partnership_id") val partnershipId: String,
    @SerialName("user_id") val userId: String,
    val name: String,
)
