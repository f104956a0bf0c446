/*
 * Renders the children page for a parent. It reads the view model's state, then shows a spinner, a
 * no-partner message, or the list of child profiles followed by an invite-code card, and routes
 * taps back to the view model. Adding a child goes through a bottom sheet whose visibility is a
 * local flag. The sheet collects the form, turns any picked date into an ISO string, and hands
 * seven values up, where they go to the view model's add before the sheet closes. Birthdates
 * travel as yyyy-MM-dd strings that the sheet writes and the age helper reads back with the same
 * formatter.
 */
package de.solvevo.feature.children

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.solvevo.data.model.Child
import de.solvevo.ui.components.DetailScaffold
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.components.KidoTextField
import de.solvevo.ui.theme.Kido
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Shared format for birthdate strings: the sheet writes with it and ageOf parses with it, so
 * changing the pattern changes both sides at once. Strings written with the old pattern would then
 * fail to parse and show no age.
 */
private val isoDate = DateTimeFormatter.ofPattern("yyyy-MM-dd")
/**
 * Used only to display the picked date inside the sheet; nothing parses it.
 */
private val prettyDate = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Returns the whole completed years between the birthdate and today in the device's default zone.
 * It returns null when the value is null, blank or not in yyyy-MM-dd form, because runCatching
 * turns the parse exception into null. Example: a child one day short of their seventh birthday
 * gives 6, since Period counts only full years.
 */
private fun ageOf(birthdate: String?): Int? =
    runCatching { if (birthdate.isNullOrBlank()) null else Period.between(LocalDate.parse(birthdate, isoDate), LocalDate.now()).years }.getOrNull()

/**
 * By default the view model comes from the composition's ViewModelStoreOwner, so it outlives
 * recomposition and keeps the list and invite state; callers can pass their own instance instead.
 */
@Composable
fun ChildrenScreen(onBack: () -> Unit, vm: ChildrenViewModel = viewModel()) {
    val palette = Kido.palette
    // Collection runs only while the lifecycle is at least STARTED, and each new state triggers
    // recomposition of the branches below.
    val state by vm.state.collectAsStateWithLifecycle()
    // This uses plain remember rather than rememberSaveable, so an open add sheet is closed after
    // an activity recreation.
    var showAdd by remember { mutableStateOf(false) }

    DetailScaffold(
        title = "Kinder",
        onBack = onBack,
        trailing = {
            Box(
                modifier = Modifier.size(34.dp).clip(RoundedCornerShape(50)).clickable { showAdd = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Add, contentDescription = "Kind hinzufügen", modifier = Modifier.size(26.dp), tint = palette.accent)
            }
        },
    ) {
        // Branch order matters: loading wins over noPartner, so the partner message appears only
        // after loading has finished, and the list shows only when neither flag is set.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = palette.accent, strokeWidth = 2.5.dp)
            }
            state.noPartner -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Noch kein Co-Elternteil verbunden.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = palette.secondaryText,
                    modifier = Modifier.padding(32.dp),
                )
            }
            else -> Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // An empty list shows a call to action that opens the same sheet as the toolbar
                // plus icon; the invite card below is shown either way.
                if (state.children.isEmpty()) {
                    EmptyChildren(onAdd = { showAdd = true })
                } else {
                    // Each card deletes straight through the view model with the captured child;
                    // this screen has no confirmation step.
                    state.children.forEach { child ->
                        ChildCard(child, onDelete = { vm.delete(child) })
                        Spacer(Modifier.height(12.dp))
                    }
                }

                Spacer(Modifier.height(12.dp))
                // The card picks between button and code from inviteCode alone; generating only
                // drives the button's loading state.
                InviteCard(
                    code = state.inviteCode,
                    generating = state.generatingInvite,
                    onGenerate = { vm.generateInvite() },
                )

                Spacer(Modifier.height(32.dp))
            }
        }
    }

    // The sheet is in composition only while showAdd is true, so its form state is created fresh
    // on every open and thrown away on dismiss.
    if (showAdd) {
        // Saving forwards the seven values unchanged, in the order the sheet emits them (name,
        // birthdate, allergies, school, doctor name, doctor phone, notes), and then closes the
        // sheet. Dismissing closes it without calling the view model.
        AddChildSheet(
            onDismiss = { showAdd = false },
            onSave = { n, b, a, s, dn, dp, no ->
                vm.add(n, b, a, s, dn, dp, no)
                showAdd = false
            },
        )
    }
}

/**
 * Shows one profile: the name with an optional subtitle of age and school, a delete icon, and up
 * to three detail lines. Each detail line appears only when its field is non-blank.
 */
@Composable
private fun ChildCard(child: Child, onDelete: () -> Unit) {
    val palette = Kido.palette
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.card)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(50)).background(palette.accent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.ChildCare, contentDescription = null, modifier = Modifier.size(24.dp), tint = palette.accent)
            }
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(child.name, style = MaterialTheme.typography.titleMedium, color = palette.primaryText)
                // A null from ageOf (no date, or one that cannot be parsed) drops the age part
                // rather than showing a placeholder.
                val age = ageOf(child.birthdate)?.let { "$it Jahre" }
                val school = child.school.takeIf { it.isNotBlank() }
                // Joins whichever parts exist. Age 6 with school "Kita" gives "6 Jahre · Kita",
                // age alone gives "6 Jahre", and neither gives an empty string, so no subtitle
                // line is drawn.
                val sub = listOfNotNull(age, school).joinToString(" · ")
                if (sub.isNotEmpty()) Text(sub, style = MaterialTheme.typography.bodyMedium, color = palette.secondaryText)
            }
            Icon(
                Icons.Rounded.Delete,
                contentDescription = "Löschen",
                modifier = Modifier.size(22.dp).clip(RoundedCornerShape(50)).clickable(onClick = onDelete),
                tint = palette.tertiaryText,
            )
        }
        // The doctor phone is added in parentheses only as part of the doctor line, so a phone
        // without a doctor name is not shown. A doctor named "X" with phone "123" renders as
        // "Arzt: X (123)".
        val details = listOfNotNull(
            child.allergies.takeIf { it.isNotBlank() }?.let { "Allergien: $it" },
            child.doctorName.takeIf { it.isNotBlank() }?.let { "Arzt: $it" + (child.doctorPhone.takeIf { p -> p.isNotBlank() }?.let { p -> " ($p)" } ?: "") },
            child.notes.takeIf { it.isNotBlank() }?.let { "Notiz: $it" },
        )
        // The extra spacer is added only when at least one detail line follows, so cards without
        // details stay compact.
        if (details.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            details.forEach { Text(it, style = MaterialTheme.typography.bodyMedium, color = palette.secondaryText) }
        }
    }
}

/**
 * Shows a button while no code exists and the code itself once one is present; while a code is
 * shown, this card offers no way to generate another.
 */
@Composable
private fun InviteCard(code: String?, generating: Boolean, onGenerate: () -> Unit) {
    val palette = Kido.palette
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.card)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.FamilyRestroom, contentDescription = null, modifier = Modifier.size(22.dp), tint = palette.success)
            Spacer(Modifier.size(10.dp))
            Text("Kind-Gerät einladen", style = MaterialTheme.typography.titleMedium, color = palette.primaryText)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Generiere einen Code und gib ihn am Handy deines Kindes ein. Das Kind landet direkt im gesperrten Kind-Modus.",
            style = MaterialTheme.typography.bodyMedium,
            color = palette.secondaryText,
        )
        Spacer(Modifier.height(14.dp))
        // While generating is true the button gets loading = true; the code replaces the button as
        // soon as inviteCode turns non-null.
        if (code == null) {
            KidoPrimaryButton(
                text = "Code generieren",
                onClick = onGenerate,
                modifier = Modifier.fillMaxWidth(),
                loading = generating,
            )
        } else {
            // The code is drawn in monospace at 34 sp, centred across the full card width on a
            // faint success-coloured background.
            Text(
                code,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.success.copy(alpha = 0.10f))
                    .padding(vertical = 16.dp),
                fontFamily = FontFamily.Monospace,
                fontSize = 34.sp,
                color = palette.success,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Placeholder for an empty list; its button calls the same onAdd as the toolbar icon, which sets
 * showAdd in ChildrenScreen.
 */
@Composable
private fun EmptyChildren(onAdd: () -> Unit) {
    val palette = Kido.palette
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 40.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.ChildCare, contentDescription = null, modifier = Modifier.size(56.dp), tint = palette.tertiaryText)
        Spacer(Modifier.height(14.dp))
        Text("Noch keine Kinder", style = MaterialTheme.typography.titleMedium, color = palette.secondaryText)
        Spacer(Modifier.height(6.dp))
        Text(
            "Lege die Profile deiner Kinder an — mit Allergien, Schule und Arzt.",
            style = MaterialTheme.typography.bodyMedium,
            color = palette.tertiaryText,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        Spacer(Modifier.height(18.dp))
        KidoPrimaryButton(text = "Kind hinzufügen", onClick = onAdd, modifier = Modifier.padding(horizontal = 24.dp))
    }
}

/** Bottom sheet: create a child profile (name, birthdate, allergies, school, doctor, notes). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddChildSheet(onDismiss: () -> Unit, onSave: (String, String?, String, String, String, String, String) -> Unit) {
    // Form state lives in this composable's remember slots, so it resets each time ChildrenScreen
    // adds the sheet back; nothing is sent until Speichern is pressed.
    val palette = Kido.palette
    // skipPartiallyExpanded opens the sheet straight to its expanded state, with no half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    var name by remember { mutableStateOf("") }
    var hasBirth by remember { mutableStateOf(false) }
    // Seeds the picker with the current moment. Because hasBirth stays false until a date is
    // confirmed, this seed is never saved on its own.
    var birthMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    var allergies by remember { mutableStateOf("") }
    var school by remember { mutableStateOf("") }
    var docName by remember { mutableStateOf("") }
    var docPhone by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var showDatePicker by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = palette.groupedBackground) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Neues Kind", style = MaterialTheme.typography.titleLarge, color = palette.primaryText)
            Spacer(Modifier.height(16.dp))

            KidoTextField(value = name, onValueChange = { name = it }, label = "Name", modifier = Modifier.fillMaxWidth(), imeAction = ImeAction.Next)
            Spacer(Modifier.height(10.dp))

            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(palette.card),
            ) {
                // hasBirth flips to true only when a date is confirmed, so dismissing the
                // dialog leaves the birthdate unset.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { showDatePicker = true }.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Geburtsdatum", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, color = palette.primaryText)
                    // The date is formatted in UTC because the Material3 DatePicker reports the
                    // chosen day as UTC-midnight milliseconds; converting in a zone west of UTC
                    // would show the previous day.
                    Text(
                        if (hasBirth) prettyDate.format(Instant.ofEpochMilli(birthMillis).atZone(ZoneOffset.UTC)) else "Hinzufügen",
                        color = palette.accent,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))

            KidoTextField(value = school, onValueChange = { school = it }, label = "Schule / Kita (optional)", modifier = Modifier.fillMaxWidth(), imeAction = ImeAction.Next)
            Spacer(Modifier.height(10.dp))
            KidoTextField(value = allergies, onValueChange = { allergies = it }, label = "Allergien (optional)", modifier = Modifier.fillMaxWidth(), imeAction = ImeAction.Next)
            Spacer(Modifier.height(10.dp))
            KidoTextField(value = docName, onValueChange = { docName = it }, label = "Arzt (optional)", modifier = Modifier.fillMaxWidth(), imeAction = ImeAction.Next)
            Spacer(Modifier.height(10.dp))
            KidoTextField(value = docPhone, onValueChange = { docPhone = it }, label = "Arzt-Telefon (optional)", modifier = Modifier.fillMaxWidth(), imeAction = ImeAction.Next)
            Spacer(Modifier.height(10.dp))
            KidoTextField(value = notes, onValueChange = { notes = it }, label = "Notizen (optional)", modifier = Modifier.fillMaxWidth(), imeAction = ImeAction.Done)

            Spacer(Modifier.height(20.dp))
            // The button stays disabled while the name is blank, and fields are passed untrimmed.
            // The birthdate is converted through UTC to a LocalDate and written with isoDate, or
            // sent as null when no date was confirmed.
            KidoPrimaryButton(
                text = "Speichern",
                onClick = {
                    val birth = if (hasBirth)
                        isoDate.format(Instant.ofEpochMilli(birthMillis).atZone(ZoneOffset.UTC).toLocalDate()) else null
                    onSave(name, birth, allergies, school, docName, docPhone, notes)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = name.isNotBlank(),
            )
        }
    }

    // The dialog sits outside the sheet's content but inside this composable, so it leaves
    // composition together with the sheet.
    if (showDatePicker) {
        // The state is created inside the if block, so each opening starts from the last confirmed
        // birthMillis (or now) rather than keeping an unconfirmed selection.
        val dpState = rememberDatePickerState(initialSelectedDateMillis = birthMillis)
        // Only a confirm button is supplied. Tapping outside goes through onDismissRequest and
        // leaves birthMillis and hasBirth as they were, and confirming with no selected date also
        // just closes the dialog.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                Text(
                    "Fertig",
                    modifier = Modifier.clickable { dpState.selectedDateMillis?.let { birthMillis = it; hasBirth = true }; showDatePicker = false }.padding(16.dp),
                    color = palette.accent,
                    style = MaterialTheme.typography.labelLarge,
                )
            },
        ) { DatePicker(state = dpState) }
    }
}
