/*
 * Shows the list of handover reports from HandoverViewModel state and offers a bottom sheet for
 * creating a new one. HandoverScreen collects the view model state and picks one of four bodies: a
 * spinner, a no-partner message, an empty view, or a column of HandoverCard rows. The local
 * showCreate flag is set by the add button in the top bar or the empty-view button, and it shows
 * CreateHandoverSheet. The sheet keeps its own form state and passes every field to vm.create,
 * whose callback closes the sheet. Option lists pair the key that is sent with the German label
 * that is shown. CardBox, RowDivider and SectionTitle are the grouping helpers the forms are built
 * from.
 */
package de.solvevo.feature.handover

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
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.DirectionsRun
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Medication
import androidx.compose.material.icons.rounded.SentimentDissatisfied
import androidx.compose.material.icons.rounded.SentimentSatisfied
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material.icons.rounded.Toys
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.solvevo.data.model.HandoverReport
import de.solvevo.ui.components.DetailScaffold
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.components.KidoTextField
import de.solvevo.ui.theme.Kido
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Single-choice health options; the sheet's default "good" must match a key here, or no row shows
 * a check.
 */
private val healthOpts = listOf(
    Opt("good", "Gut", Icons.Rounded.Favorite),
    Opt("cold", "Erkältet", Icons.Rounded.Thermostat),
    Opt("medication", "Medikamente", Icons.Rounded.Medication),
)
/**
 * Single-choice child mood options; the form starts on "balanced".
 */
private val moodOpts = listOf(
    Opt("balanced", "Ausgeglichen", Icons.Rounded.SentimentSatisfied),
    Opt("upset", "Aufgewühlt", Icons.Rounded.SentimentDissatisfied),
    Opt("tired", "Müde", Icons.Rounded.Bedtime),
)
/**
 * Single-choice options for the mood between the parents; the form starts on the middle entry,
 * "neutral".
 */
private val parentsMoodOpts = listOf(
    Opt("relaxed", "Entspannt", Icons.Rounded.WbSunny),
    Opt("neutral", "Neutral", Icons.Rounded.Cloud),
    Opt("tense", "Angespannt", Icons.Rounded.Bolt),
)
/**
 * Multi-choice list of items handed over with the child. Its "medication" key is kept in its own
 * set, apart from the health key of the same name.
 */
private val itemOpts = listOf(
    Opt("sports", "Sportzeug", Icons.Rounded.DirectionsRun),
    Opt("medication", "Medikamente", Icons.Rounded.Medication),
    Opt("toy", "Kuscheltier", Icons.Rounded.Toys),
    Opt("other", "Sonstiges", Icons.Rounded.Inventory2),
)
/**
 * Prints instants as day.month.year, hour:minute on a 24-hour clock, converted into the device's
 * current default time zone.
 */
private val handoverDateFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm")
    .withZone(ZoneId.systemDefault())

/**
 * Maps the report status string to its German badge text; any status not listed here is shown as
 * received.
 */
private fun statusLabel(status: String) = when (status) { "created" -> "Neu"; "read" -> "Gelesen"; "confirmed" -> "Bestätigt"; else -> status }

@Composable
fun HandoverScreen(
    onBack: () -> Unit,
    initialCreate: Boolean = false,
    vm: HandoverViewModel = viewModel(),
) {
    // Lifecycle-aware collection, so the state stops updating while the screen is below the
    // STARTED state.
    val state by vm.state.collectAsStateWithLifecycle()
    val palette = Kido.palette
    // initialCreate is read only on first composition, which lets a caller open the screen with
    // the sheet already showing. This is plain remember, so the flag is not restored after the
    // activity is recreated.
    var showCreate by remember { mutableStateOf(initialCreate) }

    DetailScaffold(
        title = "Übergabe",
        onBack = onBack,
        trailing = {
            Box(
                modifier = Modifier.size(34.dp).clip(RoundedCornerShape(50)).clickable { showCreate = true },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.Add, "Protokoll erstellen", tint = palette.accent, modifier = Modifier.size(26.dp)) }
        },
    ) {
        // Branch order sets priority: loading hides everything else, and a missing partner wins
        // over an empty report list.
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = palette.accent, strokeWidth = 2.5.dp)
            }
            state.noPartner -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Noch kein Co-Elternteil verbunden.", Modifier.padding(32.dp),
                    color = palette.secondaryText, style = MaterialTheme.typography.bodyLarge)
            }
            state.reports.isEmpty() -> EmptyHandover(onAdd = { showCreate = true })
            else -> Column(
                Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            ) {
                state.reports.forEach { r ->
                    HandoverCard(r, vm.state.value.children.associate { it.id to it.name })
                    Spacer(Modifier.height(10.dp))
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    if (showCreate) {
        val childOptions = state.children.map { it.id to it.name }
        // The sheet is only in composition while showCreate is true. Closing it drops all its
        // remembered form state, so each opening starts from the defaults. The trailing lambda
        // given to vm.create is the only code path here that closes the sheet after sending; when
        // it runs is up to the view model.
        CreateHandoverSheet(
            childOptions = childOptions,
            saving = state.saving,
            onDismiss = { showCreate = false },
            onSend = { ids, health, mood, pMood, hwDone, hwSubject, notes, items ->
                vm.create(ids, health, mood, pMood, hwDone, hwSubject, notes, items) { showCreate = false }
            },
        )
    }
}

@Composable
private fun HandoverCard(r: HandoverReport, childNames: Map<String, String>) {
    val palette = Kido.palette
    // Badge colour follows status: confirmed uses success, read uses accent, and created or any
    // other value uses warning.
    val statusColor = when (r.status) { "confirmed" -> palette.success; "read" -> palette.accent; else -> palette.warning }
    // Child ids with no known name are dropped. If none resolve, the title falls back to
    // "Übergabe" instead of being blank.
    val names = r.childIds.mapNotNull { childNames[it] }.joinToString(", ").ifEmpty { "Übergabe" }
    // Uses handoverDate when it is non-null and falls back to createdAt only on null. An empty
    // handoverDate yields "" without trying createdAt. Text that Instant.parse rejects, such as a
    // value with no zone offset, also yields "", and the date line is then left out.
    val dateStr = (r.handoverDate ?: r.createdAt).takeIf { it.isNotEmpty() }
        ?.let { runCatching { handoverDateFmt.format(Instant.parse(it)) }.getOrNull() } ?: ""
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(palette.card)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(50)).background(statusColor.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.SwapHoriz, null, tint = statusColor, modifier = Modifier.size(22.dp)) }
        Spacer(Modifier.size(12.dp))
        // The weighted column takes the remaining width, which pins the status badge to the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(names, color = palette.primaryText, style = MaterialTheme.typography.titleMedium, maxLines = 1)
            if (dateStr.isNotEmpty())
                Text(dateStr, color = palette.secondaryText, style = MaterialTheme.typography.labelMedium)
        }
        Text(
            statusLabel(r.status),
            modifier = Modifier.clip(RoundedCornerShape(50)).background(statusColor.copy(alpha = 0.12f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = statusColor, style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun EmptyHandover(onAdd: () -> Unit) {
    val palette = Kido.palette
    // Empty state, shown only once loading has finished and a partner exists.
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center) {
        Icon(Icons.Rounded.SwapHoriz, null, tint = palette.tertiaryText, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(14.dp))
        Text("Noch keine Protokolle", color = palette.secondaryText, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text("Erstelle ein Übergabeprotokoll vor jeder Übergabe.", color = palette.tertiaryText,
            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp))
        KidoPrimaryButton("Protokoll erstellen", onAdd,
            Modifier.padding(horizontal = 24.dp))
    }
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun CreateHandoverSheet(
    childOptions: List<Pair<String, String>>,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSend: (
        childIds: List<String>,
        health: String,
        mood: String,
        parentsMood: String,
        homeworkDone: Boolean,
        homeworkSubject: String,
        notes: String,
        items: List<String>,
    ) -> Unit,
) {
    val palette = Kido.palette
    // Skipping the partially expanded step opens the sheet at full height straight away.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Child selection starts empty, so sending without tapping a child passes an empty id list.
    var selectedChildren by remember { mutableStateOf(setOf<String>()) }
    var health by remember { mutableStateOf("good") }
    var mood by remember { mutableStateOf("balanced") }
    var parentsMood by remember { mutableStateOf("neutral") }
    var homeworkDone by remember { mutableStateOf(true) }
    var homeworkSubject by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var selectedItems by remember { mutableStateOf(setOf<String>()) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = palette.groupedBackground,
    ) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
        ) {
            Text("Übergabeprotokoll", color = palette.primaryText, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))

            // With no children the whole section is omitted, and selectedChildren can then only
            // stay empty.
            if (childOptions.isNotEmpty()) {
                SectionTitle("Übergebene Kinder")
                CardBox { childOptions.forEachIndexed { i, (id, name) ->
                    OptionRow(name, null, id in selectedChildren) {
                        // Tapping toggles membership. The set is replaced rather than mutated, so
                        // Compose sees a new value and recomposes.
                        selectedChildren = if (id in selectedChildren) selectedChildren - id else selectedChildren + id
                    }
                    // Dividers go only between rows: three rows get two dividers, and a single row
                    // gets none.
                    if (i < childOptions.size - 1) RowDivider()
                } }
                Spacer(Modifier.height(18.dp))
            }

            SectionTitle("Gesundheit")
            SingleSelect(healthOpts, health) { health = it }
            Spacer(Modifier.height(18.dp))

            SectionTitle("Stimmung des Kindes")
            SingleSelect(moodOpts, mood) { mood = it }
            Spacer(Modifier.height(18.dp))

            SectionTitle("Stimmung zwischen den Eltern")
            SingleSelect(parentsMoodOpts, parentsMood) { parentsMood = it }
            Spacer(Modifier.height(18.dp))

            SectionTitle("Hausaufgaben")
            CardBox { Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Erledigt", Modifier.weight(1f), color = palette.primaryText, style = MaterialTheme.typography.bodyLarge)
                Switch(checked = homeworkDone, onCheckedChange = { homeworkDone = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = palette.success))
            } }
            // The subject field appears only while homework is marked not done. Its text is kept
            // and still sent after the switch is turned back on.
            if (!homeworkDone) {
                Spacer(Modifier.height(8.dp))
                KidoTextField(homeworkSubject, { homeworkSubject = it }, "Fach", Modifier.fillMaxWidth(), imeAction = ImeAction.Next)
            }
            Spacer(Modifier.height(18.dp))

            SectionTitle("Mitgegeben")
            CardBox { itemOpts.forEachIndexed { i, o ->
                OptionRow(o.label, o.icon, o.key in selectedItems) {
                    selectedItems = if (o.key in selectedItems) selectedItems - o.key else selectedItems + o.key
                }
                if (i < itemOpts.size - 1) RowDivider()
            } }
            Spacer(Modifier.height(18.dp))

            SectionTitle("Notizen")
            // Changes that would make the note longer than 200 characters are discarded whole. A
            // paste that would go past the limit leaves the earlier text unchanged instead of
            // cutting it short.
            KidoTextField(notes, { if (it.length <= 200) notes = it }, "Notiz (optional)", Modifier.fillMaxWidth(), imeAction = ImeAction.Done)
            Spacer(Modifier.height(24.dp))

            // The sets are copied to lists at send time. The ids keep the order in which they were
            // added, since set plus and minus build linked hash sets. The saving flag from the
            // view model is handed to the button as its loading state.
            KidoPrimaryButton("Senden",
                { onSend(selectedChildren.toList(), health, mood, parentsMood, homeworkDone,
                    homeworkSubject, notes, selectedItems.toList()) },
                Modifier.fillMaxWidth(), loading = saving)
        }
    }
}

@Composable
private fun SingleSelect(options: List<Opt>, selected: String, onSelect: (String) -> Unit) {
    CardBox { options.forEachIndexed { i, o ->
        OptionRow(o.label, o.icon, o.key == selected) { onSelect(o.key) }
        if (i < options.size - 1) RowDivider()
    } }
}

@Composable
private fun OptionRow(label: String, icon: ImageVector?, selected: Boolean, onClick: () -> Unit) {
    val palette = Kido.palette
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) { Icon(icon, null, tint = palette.secondaryText, modifier = Modifier.size(20.dp)); Spacer(Modifier.size(12.dp)) }
        Text(label, Modifier.weight(1f), color = palette.primaryText, style = MaterialTheme.typography.bodyLarge)
        if (selected) Icon(Icons.Rounded.Check, "Ausgewählt", tint = palette.accent, modifier = Modifier.size(22.dp))
    }
}

@Composable
internal fun CardBox(content: @Composable () -> Unit) {
    val palette = Kido.palette
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(palette.card)) { content() }
}

@Composable
internal fun RowDivider() {
    val palette = Kido.palette
    Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(0.5.dp).background(palette.hairline))
}

@Composable
internal fun SectionTitle(text: String) {
    val palette = Kido.palette
    Text(text.uppercase(), Modifier.padding(start = 16.dp, bottom = 6.dp),
        color = palette.secondaryText, style = MaterialTheme.typography.labelSmall)
}
