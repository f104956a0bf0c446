/*
 * Immutable snapshot of the messages screen, starting as loading with no messages, user,
 * partnership or error.
 */
package de.solvevo.feature.messages

import de.solvevo.data.model.ParentMessage

data class MessagesUiState(
    val loading: Boolean = true,
    val messages: List<ParentMessage> = emptyList(),
    val currentUserId: String? = null,
    val partnershipId: String? = null,
    val noPartner: Boolean = false,
    val error: String? = null
)
