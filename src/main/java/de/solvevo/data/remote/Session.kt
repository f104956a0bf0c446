package de.solvevo.data.remote

import de.solvevo.data.model.Partnership

import io.github.jan.supabase.auth.auth

suspend fun currentUserId(): String? = supabase.auth.currentUserOrNull()?.id

/** Aktive Partnerschaft laden – die vom User gewählte, sonst die erste. */
suspend fun loadActivePartnership(): Partnership? {
    val all = loadActivePartnerships()
    val sel = ActivePartnership.selectedId.value
    // A null or stale selection falls back to the first partnership. An empty list yields null.
    return all.firstOrNull { it.id == sel } ?: all.firstOrNull()
}
