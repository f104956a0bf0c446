/*
 * Immutable state of the documents screen: the document list, partnership and user ids, upload
 * progress and error text.
 */
package de.solvevo.feature.documents

import de.solvevo.data.model.KidoDocument

/**
 * The defaults start in loading, with no partnership or user known yet.
 */
data class DocumentsUiState(
  val loading: Boolean = true,
  val documents: List<KidoDocument> = emptyList(),
  val partnershipId: String? = null,
  val currentUserId: String? = null,
  val noPartner: Boolean = false,
  val uploading: Boolean = false,
  val error: String? = null,
)
