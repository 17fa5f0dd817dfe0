/*
 * Keeps flags and per-track sync state in the "appState" preferences file, apart from the settings
 * file. Archive times are stored under keys built from a device id and a track id, so
 * setArchiveTime and getSyncTimestamp meet only when given the same ids. reset clears these keys
 * between tracks.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Flags and the state of the running track: each device's last archive read per track and the
 * service's last device list ("devicesLastData").
 */
@Singleton
class PrefManager @Inject constructor(@ApplicationContext context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("appState", Context.MODE_PRIVATE)

    fun getPrefs() = prefs

    fun getFlag(key: String) = prefs.getBoolean(key, false)

    fun setFlag(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /** Epoch seconds of the last archive read of a device on a track. */
    fun setArchiveTime(deviceId: Int, reportId: Int, seconds: Int) =
        prefs.edit().putInt(archiveKey(deviceId, reportId), seconds).apply()

    /** Where the next archive read of the device on the track starts; 0 when none was read. */
    fun getSyncTimestamp(deviceId: Int, trackId: Int) = prefs.getInt(archiveKey(deviceId, trackId), 0)

    /** Forgets the state of the previous track: archive times and the last device list. */
    fun reset() {
        // Removals are gathered in one editor and applied once, rather than changing the map that
        // prefs.all returns.
        val editor = prefs.edit()
        for (key in prefs.all.keys) {
            if (key.startsWith(ARCHIVE_PREFIX) || key == "devicesLastData") editor.remove(key)
        }
        editor.apply()
    }

    /**
     * For example, device 5 on track 12 gives "archive_5_12", which the prefix check in reset
     * removes.
     */
    private fun archiveKey(deviceId: Int, trackId: Int) = "$ARCHIVE_PREFIX${deviceId}_$trackId"

    private companion object {
        const val ARCHIVE_PREFIX = "archive_"
    }
}
