/*
 * Keeps per-alarm-type switches and the alarm delay in the app's shared preferences, and turns
 * alarm events into notifications. showAlarm skips disabled types, posts a notification whose id
 * encodes device, type and channel, records that id and may sound the ringtone. hideAlarm cancels
 * only ids recorded as shown. release stops the ringtone and cancels every notification still
 * recorded, so it belongs at the end of the notifier's use.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import pl.draterel.store_logger.R

/** One alarm type (0-8, as Measurement numbers them) and whether the user enabled it. */
class AlarmType(context: Context, index: Int) {
    @JvmField val type = index
    /**
     * Read once per instance, under the key alarmEnabled_ followed by the index. A type that was
     * never set counts as enabled.
     */
    @JvmField val enabled = prefs(context).getBoolean("alarmEnabled_$index", true)

    companion object {
        fun prefs(context: Context) = context.getSharedPreferences(Prefs.getFileName(), Context.MODE_PRIVATE)

        fun setEnabled(context: Context, index: Int, enabled: Boolean) =
            prefs(context).edit().putBoolean("alarmEnabled_$index", enabled).apply()
    }
}

/**
 * Shows and hides a notification per device and alarm type on the "alarms" channel, and sounds
 * the alarm when the alarm mode asks for sound (1).
 */
class AlarmNotifier(private val context: Context, private val settings: Prefs) {
    private val manager = context.getSystemService(NotificationManager::class.java)
    private val shown = HashSet<Int>()
    private var ringtone: Ringtone? = null

    /**
     * Builds a fresh AlarmType on each call, so a switch changed through setEnabled applies to the
     * next alarm.
     */
    fun isAlarmEnabled(alarmType: Int) = AlarmType(context, alarmType).enabled

    fun showAlarm(device: Measurement, alarmMode: Int, alarmType: Int, channel: Int) {
        if (!isAlarmEnabled(alarmType)) return
        val id = notificationId(device, alarmType, channel)
        val name = Measurement.getDisplayName(device.kind, device.name).ifEmpty { device.deviceName }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_error_red_28dp)
            .setContentTitle(name)
            .setContentText(context.resources.getStringArray(R.array.alarm_types)[alarmType])
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .build()
        manager.notify(id, notification)
        shown.add(id)
        // Sound needs both this argument and the stored settings.alarmMode to equal 1, because
        // playAlarm checks the stored value again.
        if (alarmMode == 1) playAlarm()
    }

    /** A hide of type 0 hides the external temperature alarms (5 and 6) too, as the service clears them together. */
    fun hideAlarm(device: Measurement, alarmMode: Int, alarmType: Int, channel: Int) {
        for (type in if (alarmType == 0) listOf(0, 5, 6) else listOf(alarmType)) {
            val id = notificationId(device, type, channel)
            // An id never recorded in shown is skipped, so hiding an alarm that was not shown does
            // nothing.
            if (shown.remove(id)) manager.cancel(id)
        }
    }

    fun playAlarm() {
        if (settings.alarmMode != 1) return
        // The ringtone is fetched once and reused. getRingtone may return null, in which case
        // nothing plays and the ringtone is fetched again on the next call.
        val sound = ringtone ?: RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ringtone = sound
        sound?.play()
    }

    fun release() {
        ringtone?.stop()
        ringtone = null
        for (id in shown) manager.cancel(id)
        shown.clear()
    }

    /**
     * Example: device id 7, type 5 and channel 2 give 700 + 50 + 2 = 752. Ids stay distinct only
     * while type and channel are each 0 to 9.
     */
    private fun notificationId(device: Measurement, alarmType: Int, channel: Int) = device.id * 100 + alarmType * 10 + channel

    companion object {
        const val CHANNEL = "alarms"

        /** Minutes an enabled alarm waits before it sounds. */
        @JvmStatic
        fun getAlarmDelay(context: Context) = AlarmType.prefs(context).getInt("alarmDelay", 0)

        fun setAlarmDelay(context: Context, minutes: Int) = AlarmType.prefs(context).edit().putInt("alarmDelay", minutes).apply()
    }
}
