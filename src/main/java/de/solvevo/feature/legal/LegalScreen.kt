/*
 * Shows a legal-information screen inside a scaffold with a back callback: a rounded card with two
 * tappable rows that each open a fixed web page in another app, followed by an explanatory
 * paragraph. LegalRow draws one row, Divider separates the rows with an inset line, and openUrl
 * sends a view intent from the current context. All colors come from Kido.palette.
 */
package de.solvevo.feature.legal

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.solvevo.ui.components.DetailScaffold
import de.solvevo.ui.theme.Kido

@Composable
fun LegalScreen(onBack: () -> Unit) {
    val p = Kido.palette
    val context = LocalContext.current
    DetailScaffold("Rechtliches", onBack = onBack) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(p.card),
            ) {
                // The click lambda is remembered with context as its key, so recompositions reuse
                // the same instance until the context changes; the inner braces make the
                // remembered value a function rather than the result of calling openUrl.
                LegalRow(Icons.Rounded.PrivacyTip, "Datenschutzerklärung", onClick = remember(context) { { openUrl(context, "https://parents-portal.example/datenschutz") } })
                Divider()
                LegalRow(Icons.Rounded.Gavel, "Impressum", onClick = remember(context) { { openUrl(context, "https://parents-portal.example/impressum") } })
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "Kido speichert deine Daten verschlüsselt in der EU (Frankfurt). " +
                    "Nachrichten und Dokumente sind nur für die verbundenen Elternteile sichtbar.",
                color = p.secondaryText,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

@Composable
private fun LegalRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = Kido.palette
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description means accessibility services announce only the label text for
        // the row.
        Icon(icon, null, Modifier.size(22.dp), tint = p.accent)
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives the label all width left after the fixed icon and spacer, which pushes
        // the trailing icon to the right edge.
        Text(label, Modifier.weight(1f), color = p.primaryText, style = MaterialTheme.typography.bodyLarge)
        Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, Modifier.size(18.dp), tint = p.tertiaryText)
    }
}

private fun openUrl(context: android.content.Context, url: String) {
    // Failures (e.g. no app to open the link) are ignored.
    runCatching {
        // ACTION_VIEW lets the system choose an installed app that can show the web page.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

@Composable
private fun Divider() {
    val p = Kido.palette
    // The 50.dp start inset equals the row's 16.dp padding plus the 22.dp icon plus the 12.dp
    // spacer, so the line begins under the label text.
    Box(Modifier.fillMaxWidth().padding(start = 50.dp).height(0.5.dp).background(p.hairline))
}
