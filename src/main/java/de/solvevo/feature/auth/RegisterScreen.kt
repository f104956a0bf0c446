/*
 * Registration form in Jetpack Compose that keeps the chosen role and every field value in local
 * remembered state and hands them to the caller only through onRegister when the button is
 * pressed. AuthUiState only flows in: isBusy blocks submission and drives the button's loading
 * state, and error is shown beneath the fields. The private SegmentedControl switches the role
 * between the tags "parent" and "child". The "child" tag adds the invite-code field and changes
 * the password field's keyboard action. Leaving the screen is delegated to onBack.
 */
package de.solvevo.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.components.KidoTextField
import de.solvevo.ui.components.KidoTextLink
import de.solvevo.ui.theme.Kido

/**
 * Formular für Eltern-/Kind-Registrierung.
 * Canvas `groupedBackground`, Segment-Track `fieldFill`, aktives Segment `card` mit `primaryText`,
 * inaktiv `secondaryText`, Fehlertext in `danger`.
 */
@Composable
fun RegisterScreen(
    state: AuthUiState,
    onRegister: (email: String, password: String, displayName: String, role: String, childInviteCode: String) -> Unit,
    onBack: () -> Unit,
) {
    val palette = Kido.palette

    // role stores the tag, not the visible label, and starts as "parent". remember keeps these
    // values across recompositions only, so they reset when the composition is recreated.
    var role by remember { mutableStateOf("parent") }
    var displayName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var childInviteCode by remember { mutableStateOf("") }

    // isNotBlank treats whitespace-only input as empty, so "   " in any of the three fields keeps
    // the button disabled; the invite code is not part of this check.
    val canSubmit = !state.isBusy &&
        email.isNotBlank() &&
        password.isNotBlank() &&
        displayName.isNotBlank()

    // The background comes before the inset paddings so it also fills the area behind the system
    // bars. imePadding before verticalScroll lets the form scroll above the keyboard. The
    // horizontal padding comes last, so it applies to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.groupedBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))

        Text(
            text = "Konto erstellen",
            style = MaterialTheme.typography.headlineMedium,
            color = palette.primaryText,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(20.dp))

        // Rollenwahl
        SegmentedControl(
            options = listOf("Elternteil" to "parent", "Kind" to "child"),
            selected = role,
            onSelect = { role = it },
        )

        Spacer(Modifier.height(16.dp))

        KidoTextField(
            value = displayName,
            onValueChange = { displayName = it },
            label = "Name",
            modifier = Modifier.fillMaxWidth(),
            imeAction = ImeAction.Next,
        )

        Spacer(Modifier.height(12.dp))

        KidoTextField(
            value = email,
            onValueChange = { email = it },
            label = "E-Mail",
            modifier = Modifier.fillMaxWidth(),
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next,
        )

        Spacer(Modifier.height(12.dp))

        // Next moves focus on to the invite-code field when it is shown; for a parent the password
        // is the last field, so Done is offered.
        KidoTextField(
            value = password,
            onValueChange = { password = it },
            label = "Passwort",
            modifier = Modifier.fillMaxWidth(),
            keyboardType = KeyboardType.Password,
            isPassword = true,
            imeAction = if (role == "child") ImeAction.Next else ImeAction.Done,
        )

        // The field is only composed for the child role. childInviteCode keeps its text after
        // switching back to parent and is still passed to onRegister.
        if (role == "child") {
            Spacer(Modifier.height(12.dp))

            KidoTextField(
                value = childInviteCode,
                onValueChange = { childInviteCode = it },
                label = "Kind-Einladungscode",
                modifier = Modifier.fillMaxWidth(),
                imeAction = ImeAction.Done,
            )

            Spacer(Modifier.height(6.dp))

            Text(
                text = "Den Code findest du in der App deines Elternteils unter Kinder → Kind einladen.",
                style = MaterialTheme.typography.bodyMedium,
                color = palette.secondaryText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
            )
        }

        // The spacer sits inside let, so no gap is left when error is null.
        state.error?.let {
            Spacer(Modifier.height(14.dp))
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = palette.danger,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(24.dp))

        // The current values are passed untrimmed, and role is passed as its tag, for example
        // "child", not "Kind".
        KidoPrimaryButton(
            text = "Registrieren",
            onClick = { onRegister(email, password, displayName, role, childInviteCode) },
            enabled = canSubmit,
            loading = state.isBusy,
        )

        Spacer(Modifier.height(12.dp))

        KidoTextLink(text = "Zurück zum Login", onClick = onBack)

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Eigener Segmented-Control: abgerundeter Track, das aktive Segment ist farblich hervorgehoben.
 */
@Composable
private fun SegmentedControl(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Each option pairs a visible label with a tag, and selection is matched by tag. If selected
    // equals no tag, no segment is highlighted. The track's 3 dp padding and the 3 dp spacing
    // leave each segment's 9 dp corners 3 dp inside the track's 12 dp corners, so the curves stay
    // concentric.
    val palette = Kido.palette
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(palette.fieldFill)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { (label, tag) ->
            val isSelected = selected == tag
            // weight(1f) splits the width equally, for example two halves. clip precedes
            // background and clickable, so both the highlight and the touch ripple follow the
            // rounded shape. The vertical padding comes after clickable, so the padded area is
            // also tappable.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (isSelected) palette.card else Color.Transparent)
                    .clickable { onSelect(tag) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (isSelected) palette.primaryText else palette.secondaryText,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}
