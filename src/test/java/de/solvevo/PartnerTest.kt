package de.solvevo

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 5, 6: connect the two parents by code; manage partners. */
@RunWith(AndroidJUnit4::class)
class PartnerTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    @Test fun parentsConnectByCodeAndBothReachTheTabs() {
        val (emailA, _) = compose.connectedParents("Anna", "Ben")
        compose.awaitText("Anna", substring = true)
        compose.signOutFromMenu()
        compose.login(emailA)
        compose.awaitText("Übersicht")
        compose.awaitText("Ben", substring = true)
    }

    @Test fun wrongCodeShowsTheError() {
        compose.registerParent("Eva")
        compose.type("Einladungscode", "ZZZZ9999")
        compose.tap("Verbinden")
        compose.awaitText("Code ungültig oder bereits verwendet.")
    }
}
