/*
 * Shows the shared task list: it collects the view model's state, picks one of four views
 * (spinner, no-partner hint, empty placeholder or the task list) and sends every user action back
 * to the view model as toggleDone, delete or add. Open tasks are listed in one card, and completed
 * tasks sit in a collapsible card below it. TaskRow draws each task in both cards. A bottom sheet
 * collects a new task. AddTaskSheet owns the form state and the date dialog, and hands each
 * MutableState to AddTaskSheetContent, which reads and writes it. On save, the sheet trims the
 * texts and turns the due time into an ISO-8601 instant string before TasksScreen calls vm.add.
 */
package de.solvevo.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.solvevo.data.model.KidoTask
import de.solvevo.ui.components.Avatar
import de.solvevo.ui.components.FooterLabel
import de.solvevo.ui.components.KidoLargeTitleBar
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.components.KidoTextField
import de.solvevo.ui.components.SwipeActionsRow
import de.solvevo.ui.theme.Kido
import de.solvevo.ui.theme.KidoPalette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formatting an Instant needs a zone, because an Instant has no day or month fields; without
 * withZone, format would throw. The zone is read once, when this top-level value is first
 * initialised, so a later change of the device zone is not picked up.
 */
private val dateFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())

/**
 * vm defaults to viewModel(), so it is scoped to the nearest ViewModelStoreOwner and outlives
 * recomposition.
 */
@Composable
fun TasksScreen(vm: TasksViewModel = viewModel()) {
    val p = Kido.palette
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so no
    // updates arrive while the screen is in the background.
    val uiState by vm.state.collectAsStateWithLifecycle()
    var showAdd by remember { mutableStateOf(false) }
    // doneExpanded is kept here as a MutableState object rather than inside DoneSection.
    // DoneSection runs inside a lazy item and would lose its own remember state when scrolled out.
    // Passing the object lets DoneSection both read and flip it.
    val doneExpanded = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(p.groupedBackground), Arrangement.Top, Alignment.Start) {
        KidoLargeTitleBar(title = "Aufgaben", background = p.groupedBackground) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                IconButton(onClick = { showAdd = true }) {
                    Icon(Icons.Outlined.Add, contentDescription = "Aufgabe hinzufügen", tint = p.accent)
                }
                Avatar("SP", 32)
            }
        }
        when {
            // The order of these branches matters. Loading is checked first, so an empty list that
            // is still loading shows the spinner, not EmptyState. noPartner is checked before the
            // task list, so tasks are hidden while no partner is linked.
            uiState.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = p.accent, strokeWidth = 2.5.dp)
            }
            uiState.noPartner -> CenteredHint("Noch kein Co-Elternteil verbunden.\nVerbinde dich zuerst über einen Einladungscode.")
            uiState.tasks.isEmpty() -> EmptyState { showAdd = true }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(0.dp, 4.dp, 0.dp, 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // TasksUiState splits the tasks by isDone, so every task lands in exactly one section.
                val open = uiState.open
                // With no open tasks, the header and the card are both left out, not drawn empty.
                if (open.isNotEmpty()) {
                    // The header carries the count, so three open tasks give "Offen · 3".
                    item { FooterLabel("Offen · ${open.size}") }
                    // All open rows sit in one lazy item, so they are composed together rather
                    // than one item per task.
                    item {
                        SectionCard {
                            // A swipe on the leading side and a tap on the row's icon both call
                            // toggleDone with the same task.
                            open.forEachIndexed { i, task ->
                                SwipeActionsRow(
                                    leadingLabel = "Erledigt",
                                    leadingIcon = Icons.Default.Check,
                                    leadingColor = p.success,
                                    trailingLabel = "Löschen",
                                    trailingIcon = Icons.Default.Delete,
                                    trailingColor = p.danger,
                                    onLeading = { vm.toggleDone(task) },
                                    onTrailing = { vm.delete(task) },
                                ) {
                                    // childNames is rebuilt from the list of id/label pairs for
                                    // each row on every recomposition. With duplicate ids, toMap
                                    // keeps the last label.
                                    TaskRow(
                                        task = task,
                                        partnerUserId = uiState.partnerUserId,
                                        partnerName = uiState.partnerName,
                                        childNames = uiState.children.toMap(),
                                        onToggle = { vm.toggleDone(task) }
                                    )
                                }
                                // Dividers go only between rows. With three tasks they follow
                                // index 0 and 1, and none follows the last. The 56dp inset starts
                                // them past the icon column, which is 16dp padding plus a 26dp
                                // icon plus a 12dp spacer in TaskRow.
                                if (i != open.lastIndex) Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(start = 56.dp)
                                        .height(1.dp)
                                        .background(p.separator)
                                )
                            }
                        }
                    }
                }
                val done = uiState.done
                if (done.isNotEmpty()) {
                    item {
                        SectionCard {
                            // DoneSection gets the whole state and the view model, because its
                            // rows need the partner and child data and call delete and toggleDone
                            // themselves.
                            DoneSection(done, doneExpanded, p, vm, uiState)
                        }
                    }
                }
                // This note is always the last item of the list view, whichever sections are
                // present.
                item {
                    Text(
                        "Änderungen brauchen Zustimmung des anderen.",
                        style = MaterialTheme.typography.labelMedium, color = p.secondaryText,
                        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    )
                }
            }
        }
    }

    // The sheet sits outside the Column, so it can open over any of the states above. It closes as
    // soon as add returns.
    if (showAdd) AddTaskSheet(
        partnerName = uiState.partnerName,
        childOptions = uiState.children,
        onDismiss = { showAdd = false },
        onSave = { title, notes, assignPartner, dueIso, childIds ->
            vm.add(title, notes, assignPartner, dueIso, childIds); showAdd = false
        },
    )
}

/**
 * Fills the available space and centres the text, so the no-partner message, with its embedded
 * line break, sits in the middle of the screen below the title bar.
 */
@Composable
private fun CenteredHint(text: String) {
    val p = Kido.palette
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text, textAlign = TextAlign.Center, color = p.secondaryText,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(32.dp),
        )
    }
}

/**
 * Placeholder shown when there are no tasks.
 * It draws an icon, two texts and a button that calls [onAdd].
 */
@Composable
private fun EmptyState(onAdd: () -> Unit) {
    val k = Kido.palette
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Rounded.Checklist, null, Modifier.size(56.dp), tint = k.tertiaryText)
            Spacer(Modifier.height(14.dp))
            Text("Keine Aufgaben", color = k.secondaryText, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text("Erstelle Aufgaben und weise sie dir oder deinem Co-Elternteil zu.", color = k.tertiaryText, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(20.dp))
            // onAdd sets the same showAdd flag as the plus button in the title bar, so both open
            // the same sheet.
            KidoPrimaryButton("Aufgabe erstellen", onAdd, Modifier.padding(horizontal = 32.dp))
        }
    }
}

/**
 * Icon and text share one tint, so callers colour the whole chip with one value. TaskRow uses
 * chips for the due date, the child names and the partner.
 */
@Composable
private fun Chip(icon: ImageVector, text: String, tint: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(13.dp), tint)
        Spacer(Modifier.size(4.dp))
        Text(text, color = tint, style = MaterialTheme.typography.labelMedium)
    }
}

// Collapsible list of completed tasks; the header row toggles its expansion.
@Composable
private fun DoneSection(
    done: List<KidoTask>,
    doneExpanded: MutableState<Boolean>,
    palette: KidoPalette,
    vm: TasksViewModel,
    state: TasksUiState,
) {
    // The whole header row is clickable and flips the shared doneExpanded state, so the expansion
    // outlives this composable leaving the list.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { doneExpanded.value = !doneExpanded.value }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Erledigt", color = palette.secondaryText, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.size(8.dp))
        Text(done.size.toString(), color = palette.tertiaryText, style = MaterialTheme.typography.bodyMedium)
        // The weighted spacer takes the free width and pushes the chevron to the trailing edge.
        Spacer(Modifier.weight(1f))
        Icon(
            imageVector = Icons.Rounded.ExpandMore,
            contentDescription = null,
            modifier = Modifier
                .size(22.dp)
                .rotate(if (doneExpanded.value) 180f else 0f),
            tint = palette.tertiaryText,
        )
    }
    if (doneExpanded.value) {
        // At most the first 20 completed tasks are listed.
        done.take(20).forEach { t ->
            RowDivider()
            // Only the trailing delete action is passed here. A completed task is toggled back
            // only by tapping its icon in TaskRow.
            SwipeActionsRow(
                trailingLabel = "Löschen",
                trailingIcon = Icons.Default.Delete,
                trailingColor = palette.danger,
                onTrailing = { vm.delete(t) },
            ) {
                TaskRow(t, state.partnerUserId, state.partnerName, state.children.toMap()) { vm.toggleDone(t) }
            }
        }
    }
}

/**
 * Padding is applied before clip and background, so the 16dp becomes an outer margin and the card
 * colour is clipped to the rounded corners.
 */
@Composable
private fun SectionCard(content: @Composable () -> Unit) {
    val palette = Kido.palette
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(palette.card),
    ) { content() }
}

/**
 * A 0.5dp hairline inset by 52dp, used between completed rows and in the child list of the sheet.
 */
@Composable
private fun RowDivider() {
    val palette = Kido.palette
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 52.dp)
            .height(0.5.dp)
            .background(palette.hairline),
    )
}

/**
 * Derives three display facts from the task (overdue, assigned to the partner, and the resolved
 * child names) and shows a chip row only when at least one applies.
 */
@Composable
private fun TaskRow(
    task: KidoTask,
    partnerUserId: String?,
    partnerName: String,
    childNames: Map<String, String>,
    onToggle: () -> Unit,
) {
    val palette = Kido.palette
    val overdue = task.isOverdue()
    // The explicit null check matters. With no partner id, null == null would otherwise mark every
    // unassigned task as the partner's.
    val assignedToPartner = task.assignedTo != null && task.assignedTo == partnerUserId
    // Ids missing from childNames are dropped, and an empty result becomes null. With ids c1 and
    // c9 where only c1 is known, one name remains. With only c9, or with no childIds, names is
    // null and the chip is hidden.
    val names: List<String>? = task.childIds?.mapNotNull { id -> childNames[id] }?.ifEmpty { null }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = if (task.isDone) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
            contentDescription = if (task.isDone) "Erledigt" else "Offen",
            tint = when {
                // Done is checked before overdue, so a completed task that is past due still shows
                // the success colour.
                task.isDone -> palette.success
                overdue -> palette.danger
                else -> palette.tertiaryText
            },
            modifier = Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(50))
                .clickable { onToggle() },
        )
        Spacer(Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                task.title,
                color = if (task.isDone) palette.secondaryText else palette.primaryText,
                textDecoration = if (task.isDone) TextDecoration.LineThrough else null,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Notes are shown only for open tasks, cut to one line.
            if (task.notes.isNotEmpty() && !task.isDone) {
                Text(task.notes, color = palette.secondaryText, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            }
            // The result of parseTs is handed to Instant.ofEpochMilli below, so it is read as
            // epoch milliseconds, and null hides the date chip.
            val due = parseTs(task.dueDate)
            // The condition avoids an extra 3dp gap and an empty row when there is no chip to
            // show.
            if (due != null || assignedToPartner || names != null) {
                Spacer(Modifier.height(3.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    due?.let {
                        Chip(
                            Icons.Rounded.CalendarToday,
                            dateFmt.format(Instant.ofEpochMilli(it)),
                            if (overdue && !task.isDone) palette.danger else palette.secondaryText,
                        )
                    }
                    // Zugeordnete Kinder – nur anzeigen, wenn mindestens ein Name bekannt ist.
                    names?.let {
                        Chip(Icons.Rounded.ChildCare, it.joinToString(", "), palette.secondaryText)
                    }
                    // Zugewiesen an den Partner.
                    if (assignedToPartner) {
                        Chip(Icons.Rounded.Person, partnerName, palette.accent)
                    }
                }
            }
        }
    }
}

/**
 * Bottom-Sheet zum Erfassen einer neuen Aufgabe. Das Fälligkeitsdatum wird
 * über einen Material3-DatePicker gewählt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddTaskSheet(
    partnerName: String,
    childOptions: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    onSave: (String, String, Boolean, String?, List<String>) -> Unit,
) {
    val palette = Kido.palette
    // skipPartiallyExpanded opens the sheet fully at once instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // These values are plain remember state, so they survive recomposition but are lost on a
    // configuration change. They are MutableStates, so AddTaskSheetContent reads and writes them.
    val titleState = remember { mutableStateOf("") }
    val notesState = remember { mutableStateOf("") }
    val hasDueState = remember { mutableStateOf(false) }
    // Vorbelegung: morgen um dieselbe Uhrzeit
    val dueMillisState = remember { mutableStateOf(System.currentTimeMillis() + 86_400_000L) }
    val assignPartnerState = remember { mutableStateOf(false) }
    val selectedChildrenState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showDatePickerState = remember { mutableStateOf(false) }

    // The form state is remembered inside this composable. When onDismiss hides the sheet the
    // state is dropped, so reopening starts with an empty form.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = palette.groupedBackground,
    ) {
        // imePadding together with verticalScroll keeps the fields reachable above the software
        // keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AddTaskSheetContent(
                palette = palette,
                partnerName = partnerName,
                childOptions = childOptions,
                onSave = { title, notes, assignPartner, dueMillis, selectedChildren ->
                    if (title.isNotBlank()) {
                        onSave(
                            title.trim(),
                            notes.trim(),
                            assignPartner,
                            dueMillis?.let { Instant.ofEpochMilli(it).toString() },
                            selectedChildren.toList(),
                        )
                    }
                },
                title = titleState,
                notes = notesState,
                hasDue = hasDueState,
                showDatePicker = showDatePickerState,
                dueMillis = dueMillisState,
                assignPartner = assignPartnerState,
                selectedChildren = selectedChildrenState,
            )
        }
    }

    // The dialog is composed outside ModalBottomSheet and is drawn over it while showDatePicker is
    // true.
    if (showDatePickerState.value) {
        // The picker state is remembered only while the dialog is shown, so each opening starts
        // from the current due time. The Material3 picker reports UTC midnight of the chosen day,
        // so a confirmed choice replaces the time of day of the default.
        val dpState = rememberDatePickerState(initialSelectedDateMillis = dueMillisState.value)
        DatePickerDialog(
            onDismissRequest = { showDatePickerState.value = false },
            confirmButton = {
                Text(
                    "Fertig",
                    color = palette.accent,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.clickable {
                        // If no day is selected, the earlier due time is kept. The dialog closes
                        // either way.
                        dpState.selectedDateMillis?.let {
                            dueMillisState.value = it
                        }
                        showDatePickerState.value = false
                    }.padding(16.dp)
                )
            },
        ) {
            DatePicker(state = dpState)
        }
    }
}

// Bottom-sheet content for adding a task: the title and notes fields,
// the due-date row, the partner switch, the optional child list and the save button.
@Composable
private fun ColumnScope.AddTaskSheetContent(
    palette: KidoPalette,
    partnerName: String,
    childOptions: List<Pair<String, String>>,
    onSave: (String, String, Boolean, Long?, Set<String>) -> Unit,
    title: MutableState<String>,
    notes: MutableState<String>,
    hasDue: MutableState<Boolean>,
    showDatePicker: MutableState<Boolean>,
    dueMillis: MutableState<Long>,
    assignPartner: MutableState<Boolean>,
    selectedChildren: MutableState<Set<String>>,
) {
    // All form state is owned by AddTaskSheet. This composable only reads and writes it and
    // reports a save through onSave with the raw, untrimmed values.
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
        Text("Neue Aufgabe", style = MaterialTheme.typography.titleLarge, color = palette.primaryText)
        Spacer(Modifier.height(16.dp))

        KidoTextField(
            value = title.value,
            onValueChange = { title.value = it },
            label = "Titel",
            modifier = Modifier.fillMaxWidth(),
            imeAction = ImeAction.Next,
        )
        Spacer(Modifier.height(10.dp))
        KidoTextField(
            value = notes.value,
            onValueChange = { notes.value = it },
            label = "Notizen (optional)",
            modifier = Modifier.fillMaxWidth(),
            imeAction = ImeAction.Done,
        )

        Spacer(Modifier.height(16.dp))

        // Due date toggle
        Column(Modifier.clip(RoundedCornerShape(14.dp)).background(palette.card)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Fälligkeitsdatum",
                    style = MaterialTheme.typography.bodyLarge,
                    color = palette.primaryText,
                    modifier = Modifier.weight(1f),
                )
                // dueMillis is kept while the switch is off, so turning it off and on again
                // restores the earlier choice.
                Switch(
                    checked = hasDue.value,
                    onCheckedChange = { hasDue.value = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = palette.success),
                )
            }
            if (hasDue.value) {
                Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(0.5.dp).background(palette.hairline))
                // Tapping the date row sets the flag that AddTaskSheet watches to show the date
                // dialog.
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { showDatePicker.value = true }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Fällig am",
                        style = MaterialTheme.typography.bodyLarge,
                        color = palette.primaryText,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = dateFmt.format(Instant.ofEpochMilli(dueMillis.value)),
                        style = MaterialTheme.typography.bodyLarge,
                        color = palette.accent,
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // Assign to: segmented control
        Text(
            "Zugewiesen an",
            style = MaterialTheme.typography.labelMedium,
            color = palette.secondaryText,
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        )
        // The left segment stands for false, assigned to self, and the right one, the partner's
        // name, for true.
        TwoSegment("Mir", partnerName, assignPartner.value) { assignPartner.value = it }

        // The child picker is left out entirely when there are no children to offer.
        if (childOptions.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text(
                "Kinder (optional)",
                style = MaterialTheme.typography.labelMedium,
                color = palette.secondaryText,
                modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            )
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(palette.card)) {
                childOptions.forEachIndexed { index, (id, label) ->
                    val selected = id in selectedChildren.value
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { selectedChildren.value = if (selected) selectedChildren.value - id else selectedChildren.value + id }
                            .padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.ChildCare, null, Modifier.size(20.dp), tint = palette.secondaryText)
                        Spacer(Modifier.size(12.dp))
                        Text(label, style = MaterialTheme.typography.bodyLarge, color = palette.primaryText, modifier = Modifier.weight(1f))
                        if (selected) Icon(Icons.Rounded.Check, "Ausgewählt", Modifier.size(22.dp), tint = palette.accent)
                    }
                    // Dividers go only between child rows, not after the last.
                    if (index < childOptions.size - 1) {
                        Box(Modifier.fillMaxWidth().padding(start = 48.dp).height(0.5.dp).background(palette.hairline))
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        // The button is disabled while the title is empty or only whitespace.
        KidoPrimaryButton(
            text = "Speichern",
            onClick = {
                // The due time is passed on only while the switch is on.
                onSave(title.value, notes.value, assignPartner.value, dueMillis.value.takeIf { hasDue.value }, selectedChildren.value)
            },
            enabled = title.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Segmented toggle between a left and a right label; [onSelect] receives true for the right one. */
@Composable
internal fun TwoSegment(left: String, right: String, rightSelected: Boolean, onSelect: (Boolean) -> Unit) {
    val palette = Kido.palette
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(palette.fieldFill)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Each label is paired with the value it reports. The left one gives false and the right
        // one true. A segment is highlighted when its value equals rightSelected, so rightSelected
        // false highlights the left label. Tapping the selected segment reports its value again.
        listOf(false to left, true to right).forEach { (value, label) ->
            val selected = value == rightSelected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (selected) palette.card else Color.Transparent)
                    .clickable { onSelect(value) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected) palette.primaryText else palette.secondaryText,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
