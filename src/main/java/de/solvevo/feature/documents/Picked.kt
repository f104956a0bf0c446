/*
 * Describes a file chosen for upload: its content Uri, name and MIME type.
 */
package de.solvevo.feature.documents

import android.net.Uri

internal data class Picked(val uri: Uri, val name: String, val mime: String)
