/*
 * Keeps one partnership's document list in a single StateFlow, backed by a remote "documents"
 * table and a storage bucket of the same name. On creation it resolves the user and active
 * partnership, then loads rows newest first. upload writes the file to storage, inserts a row and
 * reloads; delete removes the stored object, then the row, then the local entry; open hands a
 * signed URL to a callback. Each failure becomes a German message in error, which clearError
 * resets, and upload does nothing while partnershipId or currentUserId is still null.
 */
package de.solvevo.feature.documents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.solvevo.data.model.DocumentInsert
import de.solvevo.data.model.KidoDocument
import de.solvevo.data.remote.currentUserId
import de.solvevo.data.remote.loadActivePartnership
import de.solvevo.data.remote.supabase

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType

import java.util.UUID

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DocumentsViewModel : ViewModel() {

    /**
     * Only this class writes the state; the UI reads it through the read-only state below.
     */
    private val _state = MutableStateFlow(DocumentsUiState())
    val state: StateFlow<DocumentsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val uid = currentUserId()
            val p = loadActivePartnership()
            // Loading shows only when there is a partnership. Without one, noPartner is set
            // and load never runs.
            _state.update {
                it.copy(
                    loading = p != null,
                    partnershipId = p?.id,
                    currentUserId = uid,
                    noPartner = p == null
                )
            }
            if (p != null) load()
        }
    }

    private suspend fun load() {
        // Returns silently when no partnership is known, so load after a failed lookup is a no-op.
        val pid = _state.value.partnershipId ?: return
        try {
            val list = supabase.from("documents").select {
                filter { eq("partnership_id", pid) }
                // Newest documents come first, by created_at.
                order("created_at", Order.DESCENDING)
            }.decodeList<KidoDocument>()
            _state.update { it.copy(loading = false, documents = list, error = null) }
        } catch (e: Exception) {
            // Only loading and error change, so the list from the last successful load stays
            // visible.
            _state.update { it.copy(loading = false, error = "Laden fehlgeschlagen: ${e.message}") }
        }
    }

    fun upload(name: String, category: String, bytes: ByteArray, mime: String) {
        // Without a partnership or user the call returns before uploading is set.
        val pid = _state.value.partnershipId ?: return
        val uid = _state.value.currentUserId ?: return
        // A blank name such as "  " becomes "Dokument"; this trimmed form is the display name
        // stored in the row.
        val clean = name.trim().ifEmpty { "Dokument" }
        viewModelScope.launch {
            _state.update { it.copy(uploading = true, error = null) }
            try {
                // The random UUID segment keeps two uploads with the same name on different paths,
                // so upsert = false does not reject them.
                val ext = extensionFor(mime)
                // Storage-Keys sind ASCII-only: Dateiname ohne Umlaute/Leerzeichen,
                // der Anzeigename wird unverändert gespeichert.
                val objectPath = "$pid/${UUID.randomUUID()}/${storageFileName(clean)}.$ext"
                supabase.storage.from(BUCKET).upload(objectPath, bytes) {
                    upsert = false
                    // An unparseable MIME string leaves the content type null instead of aborting
                    // the upload.
                    contentType = runCatching { ContentType.parse(mime) }.getOrNull()
                }
                val insert = DocumentInsert(pid, clean, category, objectPath, bytes.size, mime, uid)
                // Insert ohne die Rückgabe zu decodieren.
                supabase.from("documents").insert(listOf(insert))
                // A full reload shows the new row. Since load catches its own errors, a failed
                // reload shows the load message, not the upload message.
                load()
            } catch (e: Exception) {
                _state.update { it.copy(error = "Upload fehlgeschlagen: ${e.message}") }
            } finally {
                // Runs on success and failure alike, so the uploading flag is always cleared.
                _state.update { it.copy(uploading = false) }
            }
        }
    }

    fun delete(doc: KidoDocument) {
        viewModelScope.launch {
            try {
                // Datei zuerst löschen; ein Storage-Fehler bricht das Löschen der Zeile nicht ab.
                runCatching { supabase.storage.from(BUCKET).delete(doc.filePath) }
                supabase.from("documents").delete { filter { eq("id", doc.id) } }
                // The entry is removed locally only after the row delete succeeds, without a
                // reload.
                _state.update { s -> s.copy(documents = s.documents.filterNot { it.id == doc.id }) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Löschen fehlgeschlagen: ${e.message}") }
            }
        }
    }

    /** Kurzlebige Signed-URL (60 Minuten) statt einer dauerhaften public-URL. */
    fun open(doc: KidoDocument, onUrl: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val url = supabase.storage.from(BUCKET).createSignedUrl(doc.filePath, 60.minutes)
                // The callback runs inside viewModelScope, on the main dispatcher by default.
                onUrl(url)
            } catch (e: Exception) {
                _state.update { it.copy(error = "Öffnen fehlgeschlagen: ${e.message}") }
            }
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    private fun extensionFor(mime: String): String = when {
        mime == "application/pdf" -> "pdf"; mime == "image/jpeg" -> "jpg"; mime == "image/png" -> "png"
        mime == "image/heic" -> "heic"
        // Other image types use their subtype, for example "image/webp" gives "webp"; anything
        // else falls through to "dat".
        mime.startsWith("image/") -> mime.substringAfter("/")
        else -> "dat"
    }

    /** ASCII-sicherer Dateiname für den Storage-Pfad (Umlaute umschreiben, Leerzeichen zu '_'). */
    private fun storageFileName(name: String): String {
        val map = mapOf(
            'ä' to "ae",
            'ö' to "oe",
            'ü' to "ue",
            'Ä' to "Ae",
            'Ö' to "Oe",
            'Ü' to "Ue",
            'ß' to "ss"
        )
        val out = StringBuilder()
        for (ch in name) {
            if (ch in map) {
                out.append(map[ch])
            } else if (ch.isLetter() && ch < '\u0080' || ch.isDigit() || ch in "-_.") {
                out.append(ch)
            } else if (ch == ' ') {
                out.append('_')
            }
        }
        val trimmed = out.toString().trim('.', '_')
        // "Über Plan" becomes "Ueber_Plan". A name such as "..." trims to empty and falls back to
        // "Dokument". Longer results are cut to 60 characters.
        return if (trimmed.isEmpty()) "Dokument" else trimmed.take(60)
    }

    private companion object {
        /**
         * The same bucket is used by upload, delete and open.
         */
        const val BUCKET = "documents"
    }
}
