/*
 * Shared test plumbing. It starts the local backend once per JVM and builds the rule chain that
 * signs out before MainActivity starts. It also adds helpers on the compose rule that wait, tap,
 * type and walk through registration, pairing and the Mehr menu. Every wait has a real-time limit,
 * because answers come over HTTP and not on Robolectric's clock. The helpers build on each other:
 * connectedParents calls registerParent and generatePartnerCode, which call tap, type and
 * awaitText.
 */
package de.solvevo

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.solvevo.data.remote.supabase
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.shadows.ShadowLooper
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

/**
 * Only the activity type is fixed. The first type argument is left open, so the result of
 * createAndroidComposeRule fits.
 */
typealias KidoRule = AndroidComposeTestRule<*, MainActivity>

/**
 * The backend stand-in (stubs/), started once per test JVM on the port `kido.standin.port`
 * (a free one when unset); the app is pointed at it before its Supabase client is built.
 */
object TestBackend {
    // lazy starts the server only once, on first access. Port 0 makes the OS choose a free port,
    // and the resulting URL is then published as kido.supabase.url.
    val standIn by lazy {
        stubs.start(System.getProperty("kido.standin.port")?.toInt() ?: 0)
            .also { System.setProperty("kido.supabase.url", it.url) }
    }

    /** Each test starts signed out: the JVM session store keeps a session between runs. */
    val signedOut = object : ExternalResource() {
        // Reading standIn first makes sure the server runs. Awaiting initialization lets auth
        // finish loading a stored session, so that clearSession removes that session.
        override fun before() {
            standIn
            runBlocking { supabase.auth.awaitInitialization(); supabase.auth.clearSession() }
        }
    }
}

/** MainActivity, started signed out against the stand-in. */
fun kidoRule(): Pair<RuleChain, KidoRule> {
    val compose = createAndroidComposeRule<MainActivity>()
    // signedOut is the outer rule, so the session is cleared before the activity starts and the
    // app opens on the login screen.
    return RuleChain.outerRule(TestBackend.signedOut).around(compose) to compose
}

private var userCount = 0
/**
 * The lower-cased name, nanoTime and a counter make each address unique within a run. This matters
 * because sign-up rejects an e-mail that is already registered, for example when one test
 * registers two parents with the same name.
 */
fun newEmail(name: String) = "${name.lowercase()}.${System.nanoTime()}.${userCount++}@kido.test"

/** Waits (up to 10 s of real time: the stand-in answers over HTTP) until [text] shows. */
fun KidoRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * This is the counterpart of awaitText: the wait ends once no node shows the text.
 */
fun KidoRule.awaitGone(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

/** Waits until [text] shows while the app's polling loops run ahead: Robolectric's clock does not move by itself. */
fun KidoRule.awaitPolled(text: String) = waitUntil(15_000) {
    // Each check first runs the main-looper work that falls due within one more second of
    // Robolectric time. Fifteen seconds of real time thus let delayed reloads happen.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}

/**
 * runCatching keeps going when performScrollTo throws, for example for a node with no scrollable
 * parent, and the click then happens without scrolling.
 */
private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

/** Taps the last clickable node showing [text] (a screen drawn over the tabs comes last). */
fun KidoRule.tap(text: String, substring: Boolean = false) {
    awaitText(text, substring)
    // Clickable nodes are searched in the merged tree. If none carries the text, the first node
    // showing it gets the click instead.
    val nodes = onAllNodes(hasText(text, substring) and hasClickAction(), useUnmergedTree = false)
    val count = nodes.fetchSemanticsNodes().size
    (if (count > 0) nodes[count - 1] else onAllNodesWithText(text, substring)[0]).scrolled().performClick()
    waitForIdle()
}

/** Types into the (last) text field labelled [label]. */
fun KidoRule.type(label: String, value: String) {
    awaitText(label)
    val nodes = onAllNodes(hasSetTextAction() and hasText(label))
    // The last matching field wins, so a sheet drawn over a screen with the same label receives
    // the input.
    nodes[nodes.fetchSemanticsNodes().size - 1].scrolled().performTextInput(value)
    waitForIdle()
}

/** Sets a date row through the picker's text input mode (en-US: MMddyyyy). */
fun KidoRule.pickDate(row: String, d: LocalDate) {
    tap(row)
    // Switch to text input mode and Date are the date picker's English texts, so this needs an
    // English locale. The date goes in as digits without separators, for example 15 Jan 2020 as
    // 01152020.
    onNodeWithContentDescription("Switch to text input mode").performClick()
    onNode(hasSetTextAction() and hasText("Date")).apply {
        performTextClearance(); performTextInput(d.format(DateTimeFormatter.ofPattern("MMddyyyy")))
    }
    tap("Fertig")
}

/** Waits until the screen's loading spinner is gone (a send before that is dropped). */
fun KidoRule.awaitNoSpinner() = waitUntil(10_000) {
    // Any node with progress-bar range info counts as a spinner, and indeterminate ones are
    // included.
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
}

/** All texts on screen, merged nodes. */
fun KidoRule.texts(): List<String> = onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
    .fetchSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** From the login screen: registers a parent and lands on the partner gate. */
fun KidoRule.registerParent(name: String, email: String = newEmail(name), password: String = "geheim123"): String {
    tap("Noch kein Konto? Registrieren")
    type("Name", name); type("E-Mail", email); type("Passwort", password)
    tap("Registrieren")
    awaitText("Verbinde dich mit dem anderen Elternteil")
    // The default password has the six characters sign-up requires. The e-mail is returned so
    // callers can log in again later.
    return email
}

/**
 * This waits for the login screen first and returns right after the tap, so callers wait for the
 * screen they expect next.
 */
fun KidoRule.login(email: String, password: String = "geheim123") {
    awaitText("Noch kein Konto? Registrieren")
    type("E-Mail", email); type("Passwort", password)
    tap("Anmelden")
}

/** On the partner gate: generates an invite code and reads it off the screen. */
fun KidoRule.generatePartnerCode(): String {
    tap("Code generieren")
    // The code shows only after an HTTP round trip, so the screen texts are polled until one
    // matches CODE, and the first such text is returned.
    waitUntil(10_000) { texts().any { it.matches(CODE) } }
    return texts().first { it.matches(CODE) }
}

/**
 * The pattern must match the whole text: exactly eight upper-case letters or digits.
 */
val CODE = Regex("[A-Z0-9]{8}")

/** Parent A and parent B register and connect by code; B is signed in on the overview. */
fun KidoRule.connectedParents(a: String = "Anna", b: String = "Ben"): Pair<String, String> {
    val emailA = registerParent(a)
    val code = generatePartnerCode()
    // Abmelden on the partner gate signs parent A out, so parent B can register in the same app.
    tap("Abmelden")
    val emailB = registerParent(b)
    type("Einladungscode", code)
    tap("Verbinden")
    // Übersicht appears once B is paired, and B stays signed in. A's e-mail is returned for later
    // logins.
    awaitText("Übersicht")
    return emailA to emailB
}

/** On the overview: the menu button opens the "Mehr" route. */
fun KidoRule.openMenu() {
    waitUntil(10_000) { onAllNodes(hasContentDescription("Mehr")).fetchSemanticsNodes().isNotEmpty() }
    // The button is found by its content description and not by text, and Konto & Profil confirms
    // that the Mehr route is open.
    onAllNodes(hasContentDescription("Mehr"))[0].performClick()
    awaitText("Konto & Profil")
}

/** From the overview: Mehr → "Abmelden", back on the login screen. */
fun KidoRule.signOutFromMenu() {
    openMenu(); tap("Abmelden")
    awaitText("Noch kein Konto? Registrieren")
}
