package de.solvevo.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.solvevo.ui.components.Avatar
import de.solvevo.ui.components.FooterLabel
import de.solvevo.ui.components.KidoCard
import de.solvevo.ui.components.KidoLargeTitleBar
import de.solvevo.ui.components.KidoPrimaryButton
import de.solvevo.ui.components.SwipeActionsRow
import de.solvevo.ui.theme.Kido
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * withZone lets this formatter print an Instant, which has no date fields of its own. The date
 * follows the device zone, so 23:30 UTC prints as the next day on a device at UTC+1.
 */
private val dateFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())

@Composable
fun TasksScreen(vm: TasksViewModel = viewModel()) {
    val p = Kido.palette
    // Collection pauses while the screen is below STARTED and picks up the latest state when it
    // resumes.
    val uiState by vm.state.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable, so an open sheet closes on rotation or process
    // recreation.
    var showAdd by remember { mutableStateOf(false) }
    // The done section starts collapsed and collapses again whenever this state is recreated.
    var doneExpanded by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(p.groupedBackground), Arrangement.Top, Alignment.Start) {
        KidoLargeTitleBar(title = "Aufgaben", background = p.groupedBackground) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                IconButton(onClick = { showAdd = true }) {
                    Icon(Icons.Outlined.Add, contentDescription = "Aufgabe hinzufügen", tint = p.accent)
                }
                Avatar("SP")
            }
        }
        when {
            // Loading is checked first, so an empty task list during loading shows the spinner
            // instead of the empty state.
            uiState.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = p.accent, strokeWidth = 2.5.dp)
            }
            // This comes before the empty and list checks, so without a partner the hint replaces
            // any tasks already in state.
            uiState.noPartner -> CenteredHint("Noch kein Co-Elternteil verbunden.\nVerbinde dich zuerst über einen Einladungscode.")
            // The button here opens the same add sheet as the plus icon in the title bar.
            uiState.tasks.isEmpty() -> EmptyState { showAdd = true }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(0.dp, 4.dp, 0.dp, 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Anything not exactly "done", including unknown statuses, counts as open.
                // Together with the exact match below, every task lands in exactly one section.
                val open = uiState.tasks.filter { it.status != "done" }
                if (open.isNotEmpty()) {
                    item { FooterLabel("Offen · ${open.size}") }
                    // The whole open card is a single lazy item, so all its rows are composed
                    // together, not one by one.
                    item {
                        KidoCard(Modifier.fillMaxWidth()) {
                            open.forEachIndexed { i, item ->
                                SwipeActionsRow(
                                    leadingLabel = "Erledigt",
                                    leadingIcon = Icons.Default.Check,
                                    leadingColor = p.success,
                                    trailingLabel = "Löschen",
                                    trailingIcon = Icons.Default.Delete,
                                    trailingColor = p.destructive,
                                    onLeading = { vm.markDone(item.task) },
                                    onTrailing = { vm.deleteTask(item.task) },
                                ) {
                                    TaskRow(
                                        palette = p,
                                        title = item.task.title,
                                        subtitle = dueSubtitle(item.task.due_at),
                                        amber = item.amber,
                                        icon = item.icon,
                                        iconTint = item.iconTint,
                                        trailingText = if (item.done) "Erledigt" else item.trailing,
                                        trailingTint = if (item.done) p.success else p.textSecondary,
                                        checked = item.done,
                                        onToggle = { vm.toggleComplete(item.task, item.done) },
                                    )
                                }
                                // Separators sit only between rows, so none is drawn under the
                                // last row against the card edge.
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
                val done = uiState.tasks.filter { it.status == "done" }
                if (done.isNotEmpty()) {
                    item {
                        // Tapping the header only flips doneExpanded. The count is always visible.
                        FooterLabel(
                            "Erledigt · ${done.size}",
                            modifier = Modifier.clickable { doneExpanded = !doneExpanded },
                        )
                    }
                    // When collapsed, the card item is not emitted at all.
                    if (doneExpanded) item {
                        KidoCard(Modifier.fillMaxWidth()) {
                            done.forEachIndexed { i, item ->
                                SwipeActionsRow(
                                    trailingLabel = "Löschen",
                                    trailingIcon = Icons.Default.Delete,
                                    trailingColor = p.destructive,
                                    onTrailing = { vm.deleteTask(item.task) },
                                ) {
                                    // The checkmark here is forced on because of the section's
                                    // status, while onToggle passes item.done through unchanged.
                                    TaskRow(
                                        palette = p,
                                        title = item.task.title,
                                        subtitle = "Zustimmung offen",
                                        amber = item.amber,
                                        icon = item.icon,
                                        iconTint = item.iconTint,
                                        trailingText = item.trailing,
                                        trailingTint = p.textSecondary,
                                        checked = true,
                                        onToggle = { vm.toggleComplete(item.task, item.done) },
                                    )
                                }
                                if (i != done.lastIndex) Box(Modifier.fillMaxWidth().padding(start = 56.dp).height(1.dp).background(p.separator))
                            }
                        }
                    }
                }
                item {
                    Text(
                        "Änderungen brauchen Zustimmung des anderen.",
                        style = MaterialTheme.typography.labelMedium, color = p.textSecondary,
                        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    )
                }
            }
        }
    }

    // The sheet sits outside the Column, so it can open over any of the states above. It closes as
    // soon as addTask returns.
    if (showAdd) AddTaskSheet(
        partnerName = uiState.partnerName,
        children = uiState.children,
        onDismiss = { showAdd = false },
        onSave = { title, notes, assignPartner, dueIso, childIds ->
            vm.addTask(title, notes, assignPartner, dueIso, childIds); showAdd = false
        },
    )
}

@Composable
private fun CenteredHint(text: String) {
    val p = Kido.palette
    Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
        Text(text, style = MaterialTheme.typography.bodyMedium, color = p.textSecondary,
            textAlign = TextAlign.Center)
    }
}

// Leerer Zustand mit Call-to-Action.
@Composable
private fun EmptyState(onAdd: () -> Unit) {
    val p = Kido.palette
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp),
        Arrangement.Center, Alignment.CenterHorizontally,
    ) {
        Text("Noch keine Aufgaben", style = MaterialTheme.typography.titleMedium, color = p.textPrimary)
        Spacer(Modifier.height(16.dp))
        KidoPrimaryButton("Aufgabe hinzufügen", onClick = onAdd)
    }
}
