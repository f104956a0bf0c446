/*
 * Bundles the handover screen's state as one immutable value: reports, children, partnership and
 * user ids, plus loading, saving and error flags.
 */
package de.solvevo.feature.handover

import de.solvevo.data.model.Child
import de.solvevo.data.model.HandoverReport

/**
 * A fresh instance starts with loading true and empty lists.
 */
data class HandoverUiState(
    val loading: Boolean = true,
    val reports: List<HandoverReport> = emptyList(),
    val children: List<Child> = emptyList(),
    val partnershipId: String? = null,
    val currentUserId: String? = null,
    val noPartner: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
)
