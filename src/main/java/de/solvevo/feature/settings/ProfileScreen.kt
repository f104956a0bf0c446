package de.solvevo.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.solvevo.ui.components.DetailScaffold
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.components.KidoTextField
import de.solvevo.ui.theme.Kido

/** Profil: den eigenen Anzeigenamen ändern. */
@Composable
fun ProfileScreen(onBack: () -> Unit, vm: SettingsViewModel = viewModel()) {
    val p = Kido.palette
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on the stored name, so the field takes the profile's name once it has loaded.
    var name by remember(state.displayName) { mutableStateOf(state.displayName) }

    DetailScaffold(title = "Profil", onBack = onBack) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
        ) {
            Text(
                "ANZEIGENAME", color = p.secondaryText, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 6.dp),
            )
            KidoTextField(
                value = name, onValueChange = { name = it }, label = "Name",
                modifier = Modifier.fillMaxWidth(), imeAction = ImeAction.Done, onDone = { vm.updateName(name) },
            )
            state.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = p.danger, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(16.dp))
            KidoPrimaryButton(
                text = "Speichern", onClick = { vm.updateName(name) }, modifier = Modifier.fillMaxWidth(),
                enabled = name.isNotBlank(), loading = state.saving,
            )
        }
    }
}
