package de.solvevo.feature.partner

/** One partnership as listed: its id and the partner's name (nickname or display name). */
data class PartnerItem(val id: String, val name: String)
