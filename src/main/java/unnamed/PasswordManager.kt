/*
 * Reads and writes the app password under the key "appPassword" in the same preferences file as
 * Prefs. A missing value reads as empty, so a password that was never saved counts as not set.
 */
package unnamed

import android.content.Context

/** The app password that guards the settings and alarm screens; empty means none is set. */
class PasswordManager(context: Context) {
    private val prefs = context.getSharedPreferences(Prefs.getFileName(), Context.MODE_PRIVATE)

    fun isPasswordSet() = password().isNotEmpty()

    fun password(): String = prefs.getString("appPassword", "").orEmpty()

    fun setPassword(password: String) = prefs.edit().putString("appPassword", password).apply()
}
