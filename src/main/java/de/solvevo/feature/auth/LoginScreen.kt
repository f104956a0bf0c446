/*
 * Renders a scrollable, vertically centred sign-in form and passes the typed e-mail and password
 * to the caller through onLogin. The caller owns the busy flag and error text in AuthUiState, and
 * the screen only reads them. The field values live in local state. A single local submit function
 * serves both the sign-in button and the keyboard's Done action, so both paths check the same
 * conditions. The registration link skips those checks and calls onGoToRegister directly.
 */
package de.solvevo.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.solvevo.ui.components.KidoLogo
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.components.KidoTextField
import de.solvevo.ui.components.KidoTextLink
import de.solvevo.ui.theme.Kido

/**
 * Anmeldung mit E-Mail und Passwort, dazu ein Link zur Registrierung.
 */
@Composable
fun LoginScreen(
    state: AuthUiState,
    onLogin: (email: String, password: String) -> Unit,
    onGoToRegister: () -> Unit,
) {
    val palette = Kido.palette

    // The values are held with remember, so they survive recomposition but start empty again
    // whenever this composable re-enters the composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // This is recomputed on every recomposition. Input made only of spaces counts as blank: an
    // e-mail of "  " keeps the button disabled, and so does any input while a request is in
    // progress.
    val canSubmit = !state.isBusy && email.isNotBlank() && password.isNotBlank()

    // The canSubmit check is repeated here because the password field's Done action is not bound
    // to the button's enabled flag. Without it, pressing Done could start a second login while one
    // is busy, or send an empty field.
    fun submit() {
        if (canSubmit) onLogin(email, password)
    }

    // The system-bar and keyboard paddings come before verticalScroll, so the scrollable area
    // shrinks while the keyboard is open and the fields can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.groupedBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        KidoLogo(icon = Icons.Rounded.FamilyRestroom, size = 78)
        Spacer(Modifier.height(20.dp))
        Text(
            "Kido",
            color = palette.primaryText,
            style = MaterialTheme.typography.displaySmall,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Gemeinsam organisiert – fürs Kind.",
            color = palette.secondaryText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(36.dp))

        KidoTextField(
            value = email,
            onValueChange = { email = it },
            label = "E-Mail",
            modifier = Modifier.fillMaxWidth(),
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next,
        )

        Spacer(Modifier.height(12.dp))

        KidoTextField(
            value = password,
            onValueChange = { password = it },
            label = "Passwort",
            modifier = Modifier.fillMaxWidth(),
            keyboardType = KeyboardType.Password,
            isPassword = true,
            imeAction = ImeAction.Done,
            onDone = { submit() },
        )

        // The spacer sits inside the let block, so the gap above the message appears only when an
        // error is present.
        state.error?.let { message ->
            Spacer(Modifier.height(14.dp))
            Text(
                message,
                modifier = Modifier.fillMaxWidth(),
                color = palette.danger,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(24.dp))

        // While isBusy is true, the button is disabled and receives loading = true at the same
        // time.
        KidoPrimaryButton(
            text = "Anmelden",
            onClick = { submit() },
            enabled = canSubmit,
            loading = state.isBusy,
        )

        Spacer(Modifier.height(12.dp))

        // This link stays active even while a login is in progress.
        KidoTextLink(text = "Noch kein Konto? Registrieren", onClick = onGoToRegister)

        Spacer(Modifier.height(24.dp))
    }
}
