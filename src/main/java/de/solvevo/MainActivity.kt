/*
 * Starts the Compose UI and picks what to show from the sign-in state and the partner state. The
 * activity sets up local storage, then sets App, which supplies the palette and theme around
 * KidoRoot. KidoRoot reads AuthViewModel state and shows a spinner, the login or register screen,
 * or LoggedInRoot. LoggedInRoot polls for partnerships and shows MainScreen only once at least one
 * exists, with the shell's ViewModels held in a store scoped to that user.
 */
package de.solvevo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import de.solvevo.data.remote.LocalStore
import de.solvevo.feature.auth.AuthViewModel
import de.solvevo.feature.auth.LoginScreen
import de.solvevo.feature.auth.RegisterScreen
import de.solvevo.feature.main.MainScreen
import de.solvevo.feature.partner.PartnerGateScreen
import de.solvevo.feature.partner.PartnerViewModel
import de.solvevo.ui.theme.DarkKidoPalette
import de.solvevo.ui.theme.LightKidoPalette
import de.solvevo.ui.theme.LocalKidoPalette
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Daten-Speicher initialisieren, bevor die Oberfläche gesetzt wird
        LocalStore.init(this)
        enableEdgeToEdge()
        setContent {
            App()
        }
    }
}

/** App-Theme: Kido-Palette nach der Dunkel-Einstellung des Systems, darum MaterialTheme. */
@Composable
fun App() {
    val palette = if (isSystemInDarkTheme()) DarkKidoPalette else LightKidoPalette
    CompositionLocalProvider(LocalKidoPalette provides palette) {
        // Only primary is taken from the palette, and the other Material colours stay at their
        // light or dark defaults.
        MaterialTheme(
            colorScheme = if (palette.isDark) darkColorScheme(primary = palette.accent)
            else lightColorScheme(primary = palette.accent),
        ) { KidoRoot() }
    }
}

@Composable
fun KidoRoot(auth: AuthViewModel = viewModel()) {
    val state by auth.state.collectAsStateWithLifecycle()
    // Held with remember rather than rememberSaveable, so recreating the activity, for example on
    // rotation, returns to the login screen.
    var showRegister by remember { mutableStateOf(false) }
    // The initializing case is checked first, so the spinner shows even while the login state is
    // still unknown.
    if (state.initializing) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else if (state.isLoggedIn) {
        // Signing out later lands on the login screen, not on the register screen used before.
        SideEffect { showRegister = false }
        // Assumes userId is set whenever isLoggedIn is true; if it is null, the !! throws.
        LoggedInRoot(state.userId!!, auth::signOut)
    } else if (showRegister) {
        // Clearing the error when switching screens keeps a message from one form from showing on
        // the other.
        RegisterScreen(state, auth::register) { auth.clearError(); showRegister = false }
    } else {
        LoginScreen(state, auth::login) { auth.clearError(); showRegister = true }
    }
}

/**
 * The key includes the user id, so each signed-in user gets a separate PartnerViewModel in the
 * activity's store.
 */
@Composable private fun LoggedInRoot(
    userId: String, onSignOut: () -> Unit,
    partnerVm: PartnerViewModel = viewModel(key = "partner_$userId")
) {
    val ps by partnerVm.state.collectAsStateWithLifecycle()
    val connected = ps.partnerships.isNotEmpty()
    // Poll every 5 seconds until a partnership exists.
    LaunchedEffect(connected) { while (!connected) { delay(5000); partnerVm.refresh() } }
    if (connected) {
        // The shell's ViewModels live in a store of this user's own, so after signing out and in
        // as another user no screen keeps the former user's id.
        val store = remember(userId) { ViewModelStore() }
        // Clearing the store when this leaves the composition, on sign-out or a user change,
        // clears the shell's ViewModels too.
        DisposableEffect(store) { onDispose { store.clear() } }
        val owner = remember(store) { object : ViewModelStoreOwner { override val viewModelStore = store } }
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { MainScreen(onSignOut) }
    } else if (ps.loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else {
        PartnerGateScreen(onSignOut, partnerVm)
    }
}
