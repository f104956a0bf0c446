package de.solvevo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.solvevo.feature.auth.AuthViewModel
import de.solvevo.feature.auth.LoginScreen
import de.solvevo.feature.auth.RegisterScreen
import de.solvevo.feature.main.MainScreen
import de.solvevo.feature.partner.PartnerGateScreen
import de.solvevo.feature.partner.PartnerViewModel
import kotlinx.coroutines.delay

@Composable
fun KidoRoot(auth: AuthViewModel = viewModel()) {
    val state by auth.state.collectAsStateWithLifecycle()
    var showRegister by remember { mutableStateOf(false) }
    if (state.initializing) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else if (state.isLoggedIn) {
        LoggedInRoot(state.userId, auth::signOut)
    } else if (showRegister) {
        // The error is cleared before switching so one screen's error does not appear on the
        // other.
        RegisterScreen(state, auth::register) { auth.clearError(); showRegister = false }
    } else {
        LoginScreen(state, auth::login) { auth.clearError(); showRegister = true }
    }
}

@Composable private fun LoggedInRoot(
    userId: String, onSignOut: () -> Unit,
    partnerVm: PartnerViewModel = viewModel(key = "partner_$userId")
) {
    val ps by partnerVm.state.collectAsStateWithLifecycle()
    // The effect below is keyed on this flag, so the polling loop is cancelled once connected
    // turns true and restarts if partnerships become empty again.
    val connected = ps.partnerships.isNotEmpty()
    // Poll every 5 seconds until a partnership exists.
    LaunchedEffect(connected) { while (!connected) { delay(5000); partnerVm.refresh() } }
    // Connected is checked before loading, so a refresh with partnerships present keeps MainScreen
    // instead of a spinner.
    if (connected) {
        MainScreen(onSignOut)
    } else if (ps.loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else {
        PartnerGateScreen(onSignOut, partnerVm)
    }
}
