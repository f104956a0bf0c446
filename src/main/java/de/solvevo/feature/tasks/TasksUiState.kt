/*
 * Immutable task-screen state; open and done are recomputed from tasks on every read.
 */
package de.solvevo.feature.tasks

import de.solvevo.data.model.KidoTask

data class TasksUiState(
    val loading: Boolean = true,
    val tasks: List<KidoTask> = emptyList(),
    val currentUserId: String? = null,
    val partnershipId: String? = null,
    val partnerUserId: String? = null,
    val partnerName: String = "Co-Elternteil",
    val children: List<Pair<String, String>> = emptyList(),
    val noPartner: Boolean = false,
    val error: String? = null,
) {
    /**
     * Undated or unparsable due dates get Long.MAX_VALUE, so they sort last.
     */
    val open: List<KidoTask> get() = tasks.filter { !it.isDone }.sortedBy { it.dueDate?.let(::parseTs) ?: Long.MAX_VALUE }
    /**
     * Newest first by doneAt, else createdAt, else 0 so it sorts last.
     */
    val done: List<KidoTask> get() = tasks.filter { it.isDone }.sortedByDescending { parseTs(it.doneAt) ?: parseTs(it.createdAt) ?: 0L }
}
