/*
 * Serializable payload for inserting a child record, using snake_case JSON keys for the
 * partnership and doctor fields.
 */
package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only partnership id and name are required; birthdate defaults to null and the other fields
 * default to blank text.
 */
@Serializable
data class ChildInsert(
    @SerialName("partnership_id") val partnershipId: String,
    val name: String,
    val birthdate: String? = null,
    val allergies: String = "",
    val school: String = "",
    @SerialName("doctor_name") val doctorName: String = "",
    @SerialName("doctor_phone") val doctorPhone: String = "",
    val notes: String = ""
)
