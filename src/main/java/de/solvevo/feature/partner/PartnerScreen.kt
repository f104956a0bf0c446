/*
 * Renders two partner-connection screens that share one PartnerViewModel: a detail screen that
 * lists partnerships for switching and renaming, and an onboarding gate that offers sign-out
 * instead of back. Both collect vm.state with lifecycle awareness, keep the typed join code in
 * local remembered state, and place ConnectSections below their own content. ConnectSections shows
 * a card for generating an invite code (vm.generateCode) and a card for entering one (vm.join with
 * the current text). Renaming happens in a dialog opened from a row's pencil icon, which ends in
 * vm.rename. The UI reads partnerships, selectedId, generatedCode, busy and joinError from the
 * state.
 */
package de.solvevo.feature.partner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.solvevo.ui.components.DetailScaffold
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.components.KidoTextField
import de.solvevo.ui.theme.Kido

/** Partner screen: list of existing partnerships with the ability to switch
 *  between them, rename them and add another one. */
@Composable
fun PartnerScreen(onBack: () -> Unit, vm: PartnerViewModel = viewModel()) {
    val p = Kido.palette
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new emission recomposes this screen with the latest PartnerUiState.
    val state by vm.state.collectAsStateWithLifecycle()
    // The join code lives in remember rather than in the view model. It survives recomposition but
    // not a configuration change, since this is not rememberSaveable.
    var joinCode by remember { mutableStateOf("") }
    // renamingId also controls whether the dialog is shown: non-null opens it for that partnership
    // id, and null closes it.
    var renamingId by remember { mutableStateOf<String?>(null) }
    var renameText by remember { mutableStateOf("") }

    DetailScaffold(title = "Partner", onBack = onBack) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            // When the list is empty, the whole block is skipped, including its trailing 28dp
            // spacer, so the connect sections start at the top.
            if (state.partnerships.isNotEmpty()) {
                SectionHeader("Aktive Verbindung")
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(p.card),
                ) {
                    // The index is used only to decide where dividers go.
                    state.partnerships.forEachIndexed { i, partnership ->
                        val active = partnership.id == state.selectedId
                        // Tapping anywhere on the row selects that partnership through
                        // vm.switchTo, even if it is already the active one. Whether it is active
                        // comes only from comparing its id with state.selectedId.
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { vm.switchTo(partnership.id) }
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The decorative group icon passes a null content description, so
                            // accessibility services skip it.
                            Icon(Icons.Rounded.Groups, null, Modifier.size(22.dp), tint = p.accent)
                            Spacer(Modifier.size(12.dp))
                            Text(
                                partnership.name,
                                color = p.primaryText,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.weight(1f),
                            )
                            // Rename action: tap the pencil to edit the partner's display name.
                            Icon(
                                Icons.Rounded.Edit,
                                "Namen ändern",
                                Modifier.size(20.dp)
                                    .clip(androidx.compose.foundation.shape.CircleShape)
                                    .clickable {
                                        // Tapping the pencil opens the dialog below for this id
                                        // and prefills the field with the current name. The
                                        // pencil's own clickable consumes the tap, so the row's
                                        // switchTo does not also fire.
                                        renamingId = partnership.id
                                        renameText = partnership.name
                                    },
                                tint = p.secondaryText,
                            )
                            Spacer(Modifier.size(14.dp))
                            // Only the active check icon gets a content description. The unchecked
                            // circle passes null and is not announced.
                            Icon(
                                if (active) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                                if (active) "Aktiv" else null,
                                Modifier.size(22.dp),
                                tint = if (active) p.accent else p.tertiaryText,
                            )
                        }
                        // A divider appears only between rows: with three partnerships, rows 0 and
                        // 1 get one and row 2 does not. The 50dp inset equals the 16dp row padding
                        // plus the 22dp icon plus the 12dp spacer, so the line starts under the
                        // name text.
                        if (i < state.partnerships.size - 1) {
                            Box(
                                Modifier.fillMaxWidth().padding(start = 50.dp)
                                    .height(0.5.dp).background(p.hairline),
                            )
                        }
                    }
                }
                // The switching hint appears only when there is more than one partnership to
                // switch between.
                if (state.partnerships.size > 1) {
                    Text(
                        "Tippe eine Verbindung an, um zwischen mehreren Co-Elternteilen zu wechseln.",
                        color = p.secondaryText,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 6.dp, start = 4.dp),
                    )
                }

                Spacer(Modifier.height(28.dp))
            }
            // onJoin reads the delegated joinCode when it is invoked, not when the lambda is
            // created, so it always sends the latest typed text.
            ConnectSections(
                state = state,
                joinCode = joinCode,
                onJoinCodeChange = { joinCode = it },
                onGenerate = vm::generateCode,
                onJoin = { vm.join(joinCode) },
            )
            Spacer(Modifier.height(32.dp))
        }
    }

    // Rename the partner's display name shown in your app.
    renamingId?.let { id ->
        Dialog(onDismissRequest = { renamingId = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The modifier order matters here. The 24dp horizontal padding comes before clip and
            // background, so it acts as an outer margin; the 20dp after them is inner padding.
            // usePlatformDefaultWidth = false lets fillMaxWidth reach the screen edges minus that
            // margin.
            Column(
                Modifier.padding(horizontal = 24.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(p.card)
                    .padding(20.dp),
            ) {
                Text("Partner umbenennen", color = p.primaryText, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(14.dp))
                // The keyboard Done action and the Speichern button behave the same way. Each
                // passes renameText as typed, with the id captured by let, and then closes the
                // dialog.
                KidoTextField(
                    value = renameText, onValueChange = { renameText = it },
                    label = "Name des Partners", modifier = Modifier.fillMaxWidth(),
                    imeAction = ImeAction.Done, onDone = { vm.rename(id, renameText); renamingId = null },
                )
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // Cancel only clears renamingId. renameText keeps its stale value but is
                    // overwritten the next time a pencil is tapped.
                    Text(
                        "Abbrechen", color = p.secondaryText, style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { renamingId = null }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        "Speichern", color = p.accent, style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable { vm.rename(id, renameText); renamingId = null }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Onboarding gate: reuses the connect flow but adds a welcome panel and a
 * way out (sign out) instead of a back button.
 */
@Composable
fun PartnerGateScreen(onSignOut: () -> Unit, vm: PartnerViewModel = viewModel()) {
    val p = Kido.palette
    val state by vm.state.collectAsStateWithLifecycle()
    var joinCode by remember { mutableStateOf("") }

    // Unlike PartnerScreen, the gate does not use DetailScaffold. It draws its own header bar,
    // with status bar padding, on the grouped background.
    Column(Modifier.fillMaxSize().background(p.groupedBackground)) {
        // Both children set their own align modifier, so the Box's TopStart content alignment does
        // not apply: the title is centred and the sign-out text sits at the end.
        Box(
            Modifier.fillMaxWidth().statusBarsPadding().height(48.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text("Partner verbinden", color = p.primaryText, style = MaterialTheme.typography.titleMedium, modifier = Modifier.align(Alignment.Center))
            Text(
                "Abmelden", color = p.secondaryText, style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.align(Alignment.CenterEnd)
                    .clip(RoundedCornerShape(8.dp)).clickable { onSignOut() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        // A hairline separates the fixed header from the scrolling content below.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(p.hairline))

        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // Welcome / why panel
            Column(
                Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(72.dp).clip(RoundedCornerShape(30)).background(p.accent.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Groups, null, Modifier.size(38.dp), tint = p.accent)
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "Verbinde dich mit dem anderen Elternteil",
                    color = p.primaryText,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Kido funktioniert gemeinsam: Sobald ihr verbunden seid, teilt ihr Kalender, Aufgaben und Nachrichten rund um euer Kind — sicher an einem Ort.",
                    color = p.secondaryText,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
            }

            // The wiring is identical to PartnerScreen's, so generating and joining behave the
            // same here. Nothing in this function navigates after a join succeeds.
            ConnectSections(
                state = state,
                joinCode = joinCode,
                onJoinCodeChange = { joinCode = it },
                onGenerate = vm::generateCode,
                onJoin = { vm.join(joinCode) },
            )
            Spacer(Modifier.height(32.dp))
        }
    }
}

/** Shared content: generate-a-code section + enter-a-code section. */
@Composable
private fun ColumnScope.ConnectSections(
    state: PartnerUiState,
    joinCode: String,
    onJoinCodeChange: (String) -> Unit,
    onGenerate: () -> Unit,
    onJoin: () -> Unit,
) {
    // Declared as a ColumnScope extension, so it can only be called inside a Column, and its
    // headers and cards become direct children of the caller's column.
    val p = Kido.palette

    SectionHeader("Neuen Partner einladen")
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(p.card).padding(16.dp),
    ) {
        // Copying the value into a local lets the null check smart-cast it to String for the Text
        // below.
        val code = state.generatedCode
        if (code == null) {
            Text(
                "Erstelle einen Einladungscode und teile ihn mit dem anderen Elternteil.",
                color = p.secondaryText, style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(14.dp))
            // While state.busy is true, the button shows its loading state.
            KidoPrimaryButton(
                "Code generieren", onClick = onGenerate,
                modifier = Modifier.fillMaxWidth(), loading = state.busy,
            )
        } else {
            // Once a code exists, the generate button is no longer composed. This card therefore
            // offers no way to request another code while generatedCode stays non-null.
            Text(
                code,
                color = p.primaryText,
                fontSize = 34.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(p.fieldFill).padding(vertical = 16.dp),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Teile diesen Code mit dem anderen Elternteil. Er ist einmalig gültig. " +
                    "Sobald er beitritt, geht es automatisch weiter.",
                color = p.secondaryText, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
            )
        }
    }

    Spacer(Modifier.height(24.dp))

    SectionHeader("Code eingeben")
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(p.card).padding(16.dp),
    ) {
        // Each keystroke is uppercased before it is stored, so typing "ab12" stores "AB12", and
        // that uppercase text is what onJoin later sends.
        KidoTextField(
            value = joinCode, onValueChange = { onJoinCodeChange(it.uppercase()) },
            label = "Einladungscode", modifier = Modifier.fillMaxWidth(),
            imeAction = ImeAction.Done, onDone = onJoin,
        )
        // The error text takes space only when joinError is non-null; otherwise the spacer and
        // text are not composed at all.
        state.joinError?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = p.danger, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.height(14.dp))
        // The button is enabled only for non-blank text while not busy: "   " disables it, and "A"
        // enables it unless a request is running.
        KidoPrimaryButton(
            "Verbinden", onClick = onJoin, modifier = Modifier.fillMaxWidth(),
            enabled = joinCode.isNotBlank() && !state.busy, loading = state.busy,
        )
    }
}

/**
 * Uppercases the label before display, so "Code eingeben" renders as "CODE EINGEBEN". The start
 * padding of 16dp lines it up with the card content below.
 */
@Composable
private fun SectionHeader(text: String) {
    val p = Kido.palette
    Text(text.uppercase(), color = p.secondaryText, style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(start = 16.dp, top = 4.dp, bottom = 6.dp))
}
