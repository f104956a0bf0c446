/*
 * Builds the signed-in app shell: a column of tab content above a five-item tab bar, plus a stack
 * of drill-down routes drawn over the whole shell. The selected tab index chooses the content, and
 * the tab and route screens get lambdas that either change that index or push a route. Only the
 * top route is composed; its back action and the system back gesture pop one entry. Both sign-out
 * paths empty the stack before calling the caller's callback. Sections with no screen yet get a
 * placeholder or a "coming soon" page.
 */
package de.solvevo.feature.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import de.solvevo.feature.calendar.CalendarScreen
import de.solvevo.feature.children.ChildrenScreen
import de.solvevo.feature.children.KindInviteScreen
import de.solvevo.feature.dashboard.DashboardScreen
import de.solvevo.feature.documents.DocumentsScreen
import de.solvevo.feature.handover.HandoverScreen
import de.solvevo.feature.legal.LegalScreen
import de.solvevo.feature.messages.ChatScreen
import de.solvevo.feature.more.MoreScreen
import de.solvevo.feature.more.MoreTabScreen
import de.solvevo.feature.partner.PartnerScreen
import de.solvevo.feature.settings.KindModeScreen
import de.solvevo.feature.settings.ProfileScreen
import de.solvevo.feature.settings.SettingsScreen
import de.solvevo.feature.tasks.TasksScreen
import de.solvevo.ui.components.DetailScaffold
import de.solvevo.ui.components.KidoLargeTitleBar
import de.solvevo.ui.components.KidoTab
import de.solvevo.ui.components.KidoTabBar
import de.solvevo.ui.theme.Kido

/**
 * The position in this list is the tab index: the when branches 0 to 4 in MainScreen and
 * KidoTabBar's selectedIndex both depend on this order, and the else branch reads tabs[tab], so
 * any index reaching it must be within these five entries.
 */
private val tabs = listOf(
    KidoTab("\u00dcbersicht", Icons.Rounded.GridView),
    KidoTab("Nachrichten", Icons.Rounded.Forum),
    KidoTab("Kalender", Icons.Rounded.CalendarMonth),
    KidoTab("Aufgaben", Icons.Rounded.Checklist),
    KidoTab("Mehr", Icons.Rounded.MoreHoriz),
)

/** App shell: 5 tabs + a route stack overlay for drill-down destinations. */
@Composable
fun MainScreen(onSignOut: () -> Unit) {
    val c = Kido.palette
    // Plain remember keeps the index only while MainScreen stays in composition, so it starts
    // again at 0 (the overview tab) each time the shell is composed anew.
    var tab by remember { mutableIntStateOf(0) }
    /** Routes pushed on top of the tab bar (not switched away behind them). */
    val stack = remember { mutableStateOf(listOf<Route>()) }

    // Each call assigns a new list so the state holder sees a change and recomposes. For example,
    // pushing Profile onto [More] gives [More, Profile], and pop gives [More] again. Calling pop
    // on an empty stack leaves it empty.
    fun push(r: Route) { stack.value = stack.value + r }
    fun pop() { stack.value = stack.value.dropLast(1) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(c.screenBackground).imePadding()) {
            // weight(1f) gives the tab content whatever height the tab bar leaves free, so the bar
            // stays at the bottom.
            Box(Modifier.weight(1f).fillMaxSize()) {
                when (tab) {
                    // Opening messages switches to tab 1 in place, while the other dashboard
                    // actions push routes that cover the shell and leave the selected tab
                    // unchanged underneath.
                    0 -> DashboardScreen(
                        onOpenMessages = { tab = 1 },
                        onOpenMore = { push(Route.More) },
                        onOpenPartner = { push(Route.Partner) },
                        onOpenHandover = { push(Route.Handover(create = true)) },
                    )
                    1 -> ChatScreen()
                    2 -> CalendarScreen()
                    3 -> TasksScreen()
                    4 -> MoreTabScreen(
                        onDocuments = { push(Route.Documents) },
                        onChildren = { push(Route.Children) },
                    )
                    else -> PlaceholderScreen(tabs[tab].label, tabs[tab].icon)
                }
            }
            // Selecting a tab only changes the index; it does not clear the route stack.
            KidoTabBar(tabs = tabs, selectedIndex = tab, onSelect = { tab = it })
        }

        // Route overlay
        stack.value.lastOrNull()?.let { route ->
            BackHandler { pop() }
            // Takes the taps that land on a route's empty parts, so they do not reach the tab
            // content drawn beneath it.
            Box(Modifier.fillMaxSize().pointerInput(Unit) {})
            // Only the top route is composed, so a route lower in the stack leaves composition and
            // builds its state anew when it is shown again. Handover is matched by type because it
            // carries a create flag, which becomes HandoverScreen's initialCreate; the dashboard
            // pushes it with create = true.
            when (route) {
                // Clearing the stack before calling onSignOut means no route is left drawn over
                // the shell if the caller keeps MainScreen on screen.
                Route.More -> MoreScreen(
                    onBack = { pop() },
                    onProfile = { push(Route.Profile) },
                    onHandover = { push(Route.Handover()) },
                    onAudit = { push(Route.Audit) },
                    onArchive = { push(Route.Archive) },
                    onExport = { push(Route.Export) },
                    onLegal = { push(Route.Legal) },
                    onKindInvite = { push(Route.KindInvite) },
                    onSettings = { push(Route.Settings) },
                    onSignOut = { stack.value = emptyList(); onSignOut() },
                )
                // Settings is normally pushed from More, so the stack can grow to [More, Settings,
                // Profile], and each back step removes one entry.
                Route.Settings -> SettingsScreen(
                    onBack = { pop() },
                    onProfile = { push(Route.Profile) },
                    onKindMode = { push(Route.KindMode) },
                    onUpgrade = { push(Route.Paywall) },
                    onSignOut = { stack.value = emptyList(); onSignOut() },
                )
                Route.Profile -> ProfileScreen(onBack = { pop() })
                Route.KindMode -> KindModeScreen(onBack = { pop() })
                // Sections not built yet reuse ComingSoonScreen with their own title; back pops
                // them like any other route.
                Route.Paywall -> ComingSoonScreen("Kido Premium") { pop() }
                Route.Partner -> PartnerScreen(onBack = { pop() })
                Route.Legal -> LegalScreen(onBack = { pop() })
                Route.Documents -> DocumentsScreen(onBack = { pop() })
                Route.Children -> ChildrenScreen(onBack = { pop() })
                is Route.Handover -> HandoverScreen(onBack = { pop() }, initialCreate = route.create)
                Route.KindInvite -> KindInviteScreen(onBack = { pop() })
                Route.Audit -> ComingSoonScreen("Aktivit\u00e4ts-Log") { pop() }
                Route.Archive -> ComingSoonScreen("Archiv & Suche") { pop() }
                Route.Export -> ComingSoonScreen("Anwalt-Export") { pop() }
            }
        }
    }
}

@Composable
private fun ComingSoonScreen(title: String, onBack: () -> Unit) {
    val c = Kido.palette
    DetailScaffold(title = title, onBack = onBack) {
        // The 80dp bottom padding shrinks the centering area, which lifts the text 40dp above the
        // true middle of the page.
        Box(Modifier.fillMaxSize().padding(bottom = 80.dp), contentAlignment = Alignment.Center) {
            Text(
                "$title wird gerade gebaut.",
                color = c.secondaryText,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(32.dp),
            )
        }
    }
}

@Composable
private fun PlaceholderScreen(title: String, icon: ImageVector) {
    val c = Kido.palette
    Column(Modifier.fillMaxSize().background(c.groupedBackground)) {
        KidoLargeTitleBar(title = title, background = c.groupedBackground)
        Box(Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // At 76dp, 28 percent gives a corner radius of about 21dp.
                Box(
                    // corner size given in percent
                    modifier = Modifier.size(76.dp).clip(RoundedCornerShape(28)).background(c.card),
                    contentAlignment = Alignment.Center,
                ) {
                    // The null content description leaves the icon out of accessibility, because
                    // the title text below already names the section.
                    Icon(icon, null, Modifier.size(38.dp), tint = c.tabInactive)
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "$title kommt als N\u00e4chstes",
                    color = c.primaryText,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Dieser Bereich wird gerade gebaut.",
                    color = c.secondaryText,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
