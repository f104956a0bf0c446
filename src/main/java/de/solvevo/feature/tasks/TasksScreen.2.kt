package de.solvevo.feature.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import de.solvevo.ui.theme.LocalKidoPalette

@Composable
fun TasksScreen(
    onBack: () -> Unit,
    isConnected: Boolean,
    vm: TasksViewModel = hiltViewModel()
) {
    val palette = LocalKidoPalette.current
    val state by vm.ui.collectAsState()
    // Held with remember, not rememberSaveable, so both flags reset to false when the screen is
    // recreated.
    var showAdd by remember { mutableStateOf(false) }
    var doneExpanded by remember { mutableStateOf(false) }

    KidoScaffold(
        title = "Aufgaben",
        onBack = onBack,
        action = {
            // Round add button that opens the new-task dialog
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(50))
                    .clickable { showAdd = true },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Rounded.Add,
                    contentDescription = "Aufgabe hinzufügen",
                    modifier = Modifier.size(26.dp),
                    tint = palette.accent
                )
            }
        }
    ) {
        Column(Modifier.fillMaxSize()) {
            // The banner sits above the content and does not block the list or the add button.
            if (!isConnected) ConnectBanner()
            // The hint replaces the list only when both lists are empty; a single done task still
            // shows the list.
            if (state.open.isEmpty() && state.done.isEmpty()) {
                EmptyTasksHint(onAdd = { showAdd = true })
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val open = state.open
                    val done = state.done
                    if (open.isNotEmpty()) {
                        // All open tasks sit in one lazy item, so every row is composed together
                        // rather than on demand while scrolling.
                        item {
                            SectionCard {
                                open.forEachIndexed { i, task ->
                                    TaskRow(
                                        task = task,
                                        partnerUserId = state.partnerUserId,
                                        partnerName = state.partnerName,
                                        childNames = state.children.toMap(),
                                        onToggle = { vm.toggleDone(task) }
                                    )
                                    // Dividers go only between rows, so none follows the last one;
                                    // with three open tasks they appear after indices 0 and 1.
                                    if (i < open.size - 1) RowDivider()
                                }
                            }
                        }
                    }
                    if (done.isNotEmpty()) {
                        item {
                            SectionCard {
                                // Collapsible header for the finished tasks
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { doneExpanded = !doneExpanded }
                                        .padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The count stays visible while the section is collapsed.
                                    Text("Erledigt (${done.size})", modifier = Modifier.weight(1f))
                                    Icon(
                                        if (doneExpanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                                        contentDescription = null,
                                        tint = palette.accent
                                    )
                                }
                                // Collapsed by default, so done rows are composed only after the
                                // header is tapped.
                                if (doneExpanded) {
                                    done.forEach { task ->
                                        RowDivider()
                                        TaskRow(
                                            task = task,
                                            partnerUserId = state.partnerUserId,
                                            partnerName = state.partnerName,
                                            childNames = state.children.toMap(),
                                            onToggle = { vm.toggleDone(task) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showAdd) {
        AddTaskDialog(
            childIds = state.children.map { it.first },
            onDismiss = { showAdd = false },
            onAdd = { title, note, points, childId ->
                vm.addTask(title, note, points, childId)
                showAdd = false
            }
        )
    }
}
