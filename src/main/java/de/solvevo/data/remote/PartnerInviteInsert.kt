/*
 * Row sent when creating a partner invite; status defaults to pending unless given.
 */
package de.solvevo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PartnerInviteInsert(
    @SerialName("user1_id") val user1Id: String,
    @SerialName("invite_code") val inviteCode: String,
    val status: String = "pending",
)
