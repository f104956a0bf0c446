/*
 * Holds an immutable snapshot of the children screen, which starts out loading with no children,
 * partnership, invite code or error.
 */
package de.solvevo.feature.children

import de.solvevo.data.model.Child

data class ChildrenUiState(
    val loading: Boolean = true,
    val children: List<Child> = emptyList(),
    val partnershipId: String? = null,
    val noPartner: Boolean = false,
    val inviteCode: String? = null,
    val generatingInvite: Boolean = false,
    val error: String? = null,
)
