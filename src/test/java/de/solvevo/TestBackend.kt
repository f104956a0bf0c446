package de.solvevo

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import de.solvevo.data.remote.supabase
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/**
 * The backend stand-in (stubs/), started once per test JVM on the port `kido.standin.port`
 * (a free one when unset); the app is pointed at it before its Supabase client is built.
 */
object TestBackend {
    val standIn by lazy {
        stubs.start(System.getProperty("kido.standin.port")?.toInt() ?: 0)
            .also { System.setProperty("kido.supabase.url", it.url) }
    }

    /** Each test starts signed out: the JVM session store keeps a session between runs. */
    val signedOut = object : ExternalResource() {
        override fun before() {
            standIn
            runBlocking { supabase.auth.awaitInitialization(); supabase.auth.clearSession() }
        }
    }
}

/** MainActivity, started signed out against the stand-in. */
fun kidoRule(): Pair<RuleChain, AndroidComposeTestRule<*, MainActivity>> {
    val compose = createAndroidComposeRule<MainActivity>()
    return RuleChain.outerRule(TestBackend.signedOut).around(compose) to compose
}

/** Waits (up to 10 s of real time, the stand-in answers over HTTP) until [text] shows. */
fun AndroidComposeTestRule<*, *>.awaitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
