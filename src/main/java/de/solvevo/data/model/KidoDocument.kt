package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A stored document row; filePath is the object path in the "documents" storage bucket.
 */
@Serializable
data class KidoDocument(
    val id: String,
    val name: String = "",
    val category: String = "",
    @SerialName("file_path") val filePath: String = "",
)
