/*
 * Models one child's profile as a kotlinx-serializable data class.
 */
package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only id is required; missing fields fall back to empty strings or a null
 * birthdate, and both doctor fields use snake_case keys.
 */
@Serializable
data class Child(
    val id: String,
    val name: String = "",
    val birthdate: String? = null,
    val allergies: String = "",
    val school: String = "",
    @SerialName("doctor_name") val doctorName: String = "",
    @SerialName("doctor_phone") val doctorPhone: String = "",
    val notes: String = "",
)
