package de.solvevo.feature.documents

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the picked file off the main thread, uploads it if readable, then clears the selection.
internal suspend fun uploadPicked(
  vm: DocumentsViewModel,
  name: String,
  category: String,
  p: Picked,
  context: Context,
  picked: MutableState<Picked?>,
) {
  val bytes = withContext(Dispatchers.IO) {
    // Null when the resolver cannot open the URI; use closes the stream.
    context.contentResolver.openInputStream(p.uri)?.use { it.readBytes() }
  }
  if (bytes != null) vm.upload(name, category, bytes, p.mime)
  // Cleared even when the read failed, so the selection never lingers.
  picked.value = null
}
