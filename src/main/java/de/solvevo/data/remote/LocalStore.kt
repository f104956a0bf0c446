/*
 * Keeps small user settings in private SharedPreferences behind one app-wide object. Before init
 * runs, every property getter returns its default and every property setter does nothing. Only the
 * display name is mirrored in a StateFlow for observers; the other properties read storage on each
 * access.
 */
package de.solvevo.data.remote

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object LocalStore {
    private var prefs: SharedPreferences? = null
    private val _displayName = MutableStateFlow("")
    val displayName: StateFlow<String> = _displayName

    /**
     * Uses the application context so no activity is kept alive, then reloads the saved display
     * name into the flow.
     */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("kido_prefs", Context.MODE_PRIVATE)
        _displayName.value = prefs?.getString("displayName", "") ?: ""
    }

    fun setDisplayName(value: String) {
        // The flow is set first so observers update at once; apply writes to disk asynchronously.
        _displayName.value = value
        prefs?.edit()?.putString("displayName", value)?.apply()
    }

    private fun str(key: String, default: String = ""): String = prefs?.getString(key, default) ?: default
    private fun setStr(key: String, value: String) { prefs?.edit()?.putString(key, value)?.apply() }
    private fun bool(key: String, default: Boolean): Boolean = prefs?.getBoolean(key, default) ?: default
    private fun setBool(key: String, value: Boolean) { prefs?.edit()?.putBoolean(key, value)?.apply() }

    var partnerPhone: String
        get() = str("partnerPhone")
        set(v) = setStr("partnerPhone", v)

    var calendarNeedsConfirm: Boolean
        get() = bool("calendarNeedsConfirm", false)
        set(v) = setBool("calendarNeedsConfirm", v)

    var biometricLock: Boolean
        get() = bool("biometricLock", false)
        set(v) = setBool("biometricLock", v)

    var kindPin: String
        get() = str("kindPin", "1234")
        set(v) = setStr("kindPin", v)

    var kindModePermanent: Boolean
        get() = bool("kindModePermanent", false)
        set(v) = setBool("kindModePermanent", v)
}
