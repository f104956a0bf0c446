/*
 * Tests document upload, listing, opening and deletion through the UI against the backend. A
 * content provider defined here serves the picked files' names and types. The system picker is
 * answered through Robolectric shadows, so no real picker runs. Opening a document is observed as
 * the ACTION_VIEW intent the app starts. Its signed URL is fetched over HTTP to compare bytes, and
 * its object path is checked for the storage name. Deletion is confirmed in the UI, by the URL no
 * longer serving the file, and by a direct query on the documents table.
 */
package de.solvevo

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.solvevo.data.model.KidoDocument
import de.solvevo.data.remote.supabase
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder

/**
 * PickedFiles is registered under this authority, and upload builds its content URIs from it.
 */
private const val FILES = "de.solvevo.test.files"

/** The document provider behind the picker: a file's name is its last path segment, its type follows the ending. */
private class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns one row whose display name is the URI's last segment, whatever
     * projection or selection is asked for. For a URI ending in zeugnis.pdf, that name is
     * zeugnis.pdf.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Maps the text after the last dot to a MIME type, so notiz.txt gives text/plain. Any other
     * ending gives null.
     */
    override fun getType(uri: Uri) = mapOf("pdf" to "application/pdf", "png" to "image/png", "txt" to "text/plain")[uri.lastPathSegment!!.substringAfterLast('.')]
    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Job 11: upload picked files with name and category, list, open by signed URL, delete. */
@RunWith(AndroidJUnit4::class)
class DocumentsTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    /**
     * Registers the provider before each test, so the content resolver can answer name and type
     * queries for FILES URIs.
     */
    @Before fun provider() { Robolectric.setupContentProvider(PickedFiles::class.java, FILES) }

    private fun openDocuments() {
        compose.connectedParents("Anna", "Ben")
        compose.tap("Mehr"); compose.tap("Dokumente"); compose.awaitText("Noch keine Dokumente")
    }

    /** Picks [file] in the system picker (answered here), names it and uploads it in [category]. */
    private fun upload(file: String, bytes: ByteArray, name: String, category: String) {
        // The file's bytes come from a stream supplier registered on the shadow resolver, so the
        // app reads exactly these bytes when it opens the URI.
        val uri = Uri.parse("content://$FILES/$file")
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        compose.tap("Datei wählen")
        val shadow = shadowOf(compose.activity)
        // The tap starts ACTION_OPEN_DOCUMENT for a result. The test takes that request from the
        // shadow and answers it with RESULT_OK and the file's URI, as the picker would.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The picked file's name appearing shows the app has read it through the provider's query.
        compose.awaitText(file)
        if (name.isNotEmpty()) compose.type("Name", name)
        compose.tap(category)
        compose.tap("Hochladen")
        // The next step waits until the file-picker button shows again.
        compose.awaitText("Datei wählen")
    }

    /** Taps the row showing [name]; returns the URL handed to the system with ACTION_VIEW. */
    private fun open(name: String): String {
        // Drains every intent started before the tap, so the next one read is the one this tap
        // starts.
        val started = shadowOf(RuntimeEnvironment.getApplication())
        while (started.nextStartedActivity != null) {}
        compose.tap(name)
        var view: Intent? = null
        // Each poll lets Compose settle, then takes the next started activity. Waiting ends at the
        // first intent or after 10 seconds.
        compose.waitUntil(10_000) { compose.waitForIdle(); view = started.nextStartedActivity; view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        return view.dataString!!
    }

    /**
     * Returns the HTTP status and, only for 200, the body. Any other status gives an empty array,
     * so callers can compare bytes or check that a deleted file is no longer served.
     */
    private fun fetch(url: String): Pair<Int, ByteArray> = (URL(url).openConnection() as HttpURLConnection).run {
        responseCode to (if (responseCode == 200) inputStream.readBytes() else ByteArray(0))
    }

    /** The object path in the "documents" bucket that a signed URL points at. */
    private fun objectPath(url: String) = URLDecoder.decode(url.substringAfter("/object/sign/documents/").substringBefore('?'), "UTF-8")

    @Test fun uploadTwoListThemOpenOneAndDeleteIt() {
        openDocuments()
        // The contents only need to be distinct byte arrays, since the test compares them byte for
        // byte and never parses them.
        val pdf = "%PDF-1.4 Zeugnis".toByteArray()
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        // The name has surrounding spaces and German letters. This covers trimming for the listed
        // name and conversion to ASCII for the storage name checked below.
        upload("zeugnis.pdf", pdf, "  Zeugnis Über Größe ", "Schule")
        compose.awaitText("Zeugnis Über Größe"); compose.awaitText("Kategorie: Schule")
        upload("impfpass.png", png, "Impfpass", "Gesundheit")
        compose.awaitText("Impfpass"); compose.awaitText("Kategorie: Gesundheit")
        // Newest first.
        val shown = compose.texts()
        assertTrue(shown.toString(), shown.indexOf("Impfpass") in 0 until shown.indexOf("Zeugnis Über Größe"))

        // The signed URL serves the uploaded bytes; the storage name is ASCII, the type gives the ending.
        val pdfUrl = open("Zeugnis Über Größe")
        // The listed name Zeugnis Über Größe must be stored as Zeugnis_Ueber_Groesse.pdf. Ü
        // becomes Ue, ö becomes oe, ß becomes ss, spaces become underscores, and the
        // application/pdf type supplies the ending.
        assertTrue(pdfUrl, objectPath(pdfUrl).endsWith("/Zeugnis_Ueber_Groesse.pdf"))
        assertArrayEquals(pdf, fetch(pdfUrl).second)
        val pngUrl = open("Impfpass")
        assertTrue(pngUrl, objectPath(pngUrl).endsWith("/Impfpass.png"))
        assertArrayEquals(png, fetch(pngUrl).second)

        // Deleting removes the row and the stored file.
        compose.onAllNodesWithContentDescription("Löschen")[1].performClick()
        compose.awaitGone("Zeugnis Über Größe")
        compose.onAllNodesWithText("Impfpass").assertCountEquals(1)
        // The old signed URL must no longer serve the deleted file.
        assertTrue(fetch(pdfUrl).first != 200)
        // Queries the documents table directly through the app's client. An empty list shows that
        // no row with that file path remains.
        val rows = runBlocking {
            supabase.from("documents").select { filter { eq("file_path", objectPath(pdfUrl)) } }.decodeList<KidoDocument>()
        }
        assertEquals(emptyList<KidoDocument>(), rows)
        // The other file is still served, so the deletion removed only one stored object.
        assertEquals(200, fetch(pngUrl).first)
    }

    @Test fun anEmptyNameIsListedAsDokumentAndANameWithoutSafeLettersIsStoredAsDokument() {
        openDocuments()
        // The empty name skips typing. The list then shows Dokument, and the storage name must end
        // in Dokument.dat even though the file has a text/plain type.
        upload("notiz.txt", "a".toByteArray(), "", "Sonstiges")
        compose.awaitText("Dokument"); compose.awaitText("Kategorie: Sonstiges")
        assertTrue(objectPath(open("Dokument")).endsWith("/Dokument.dat"))
        // A name with no letters usable for storage is listed as typed, but stored as
        // Dokument.dat, the same as the empty name.
        upload("notiz.txt", "b".toByteArray(), "?! …", "Rechtliches")
        compose.awaitText("?! …")
        assertTrue(objectPath(open("?! …")).endsWith("/Dokument.dat"))
    }
}
