/*
 * Serializable holder for one partnership id, encoded as an object with key id.
 */
package de.solvevo.feature.auth

import kotlinx.serialization.Serializable

@Serializable
data class PartnershipId(val id: String)
