/*
 * Immutable snapshot of the partner screen, starting as loading with nothing selected, generated,
 * busy or failed.
 */
package de.solvevo.feature.partner

data class PartnerUiState(
    val loading: Boolean = true,
    val partnerships: List<PartnerItem> = emptyList(),
    val selectedId: String? = null,
    val generatedCode: String? = null,
    val busy: Boolean = false,
    val joinError: String? = null
)
