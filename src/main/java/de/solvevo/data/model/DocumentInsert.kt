package de.solvevo.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocumentInsert(
    @SerialName("partnership_id") val partnershipId: String,
    val name: String,
    val category: String,
    @SerialName("file_path") val filePath: String,
    @SerialName("file_size") val fileSize: Int,
    @SerialName("mime_type") val mimeType: String,
    @SerialName("uploaded_by") val uploadedBy: String,
)
