package de.solvevo.feature.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.theme.Kido

/**
 * Placeholder shown when there are no tasks.
 * It draws an icon, two texts and a button that calls [onAdd].
 */
@Composable
private fun EmptyState(onAdd: () -> Unit) {
    val k = Kido.palette
    // The Box centres the whole column on screen, and the column stacks its children from the top.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // A null content description marks the icon as decorative, so screen readers skip it
            // and read the heading below instead.
            Icon(Icons.Rounded.Checklist, null, Modifier.size(56.dp), tint = k.tertiaryText)
            Spacer(Modifier.height(14.dp))
            Text("Keine Aufgaben", color = k.secondaryText, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            // Column centres the text block but not the lines inside it, so without
            // TextAlign.Center this wrapping sentence would be left-aligned.
            Text("Erstelle Aufgaben und weise sie dir oder deinem Co-Elternteil zu.", color = k.tertiaryText, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(20.dp))
            KidoPrimaryButton("Aufgabe erstellen", onAdd, Modifier.padding(horizontal = 32.dp))
        }
    }
}
