/*
 * Runs account flows through the UI. A parent registers, signs out and logs back in. A taken email
 * at registration and a wrong password at login each show their message. kidoRule gives the JUnit
 * rule chain and the Compose test rule that the steps drive.
 */
package de.solvevo

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 2, 3, 4: register as parent or child, log in and out, and the errors on the way. */
@RunWith(AndroidJUnit4::class)
class AccountsTest {
    private val rules = kidoRule()
    @get:Rule val chain = rules.first
    private val compose = rules.second

    @Test fun registerLogOutAndLogInAgain() {
        // registerParent returns the email it used, so the later login can reuse the same account.
        val email = compose.registerParent("Clara")
        compose.tap("Abmelden")
        compose.awaitText("Noch kein Konto? Registrieren")
        compose.login(email)
        compose.awaitText("Verbinde dich mit dem anderen Elternteil")
    }

    @Test fun takenEmailAndWrongPasswordShowTheirMessages() {
        val email = compose.registerParent("Dora")
        compose.tap("Abmelden")
        compose.tap("Noch kein Konto? Registrieren")
        compose.type("Name", "Dora"); compose.type("E-Mail", email); compose.type("Passwort", "geheim123")
        compose.tap("Registrieren")
        compose.awaitText("Diese E-Mail ist bereits registriert.")
        // Leaving the registration screen must clear its error, so the message does not linger on
        // the login screen.
        compose.tap("Zurück zum Login")
        compose.awaitGone("Diese E-Mail ist bereits registriert.")
        compose.login(email, "falsch999")
        compose.awaitText("E-Mail oder Passwort ist falsch.")
    }
}
