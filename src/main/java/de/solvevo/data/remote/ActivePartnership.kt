/*
 * Holds the chosen partnership id; null falls back to the first.
 */
package de.solvevo.data.remote

import kotlinx.coroutines.flow.MutableStateFlow

object ActivePartnership {
    val selectedId: MutableStateFlow<String?> = MutableStateFlow(null)
}
