package de.solvevo.feature.tasks

import de.solvevo.data.model.KidoTask

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

// ─── Date helpers ───────────────────────────────────────────────────────

fun parseTs(s: String?): Long? {
    if (s.isNullOrEmpty()) return null
    // Zone-less times are read as UTC; anything unparseable yields null.
    return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(s).toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli() }
        .getOrNull()
}

fun KidoTask.isOverdue(): Boolean {
    if (isDone) return false
    // A missing or unparseable due date never counts as overdue.
    val due = dueDate?.let { parseTs(it) } ?: return false
    return due < System.currentTimeMillis()
}
