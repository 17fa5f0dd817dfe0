/*
 * A mutable status snapshot with one field per piece of service status, read through paired
 * setters and getters. Only `active` is a plain public field; the others go through their
 * accessors.
 */
package unnamed

/**
 * The service's status snapshot, posted through StateListenerRegistry: whether a registration
 * is active, the LBX link, the live measurements, the alarm and the current track.
 */
class ConnectionState {
    @JvmField var active = false
    private var lbxConnected = false
    private var lbxTimestamp = 0L
    /**
     * Null until setDevices is called, so measurements() can return null as well as an empty list.
     */
    private var devices: ArrayList<Measurement>? = null
    private var alarmActive = false
    private var track: Track? = null

    fun setLbxConnected(value: Boolean) { lbxConnected = value }
    fun isLbxConnected() = lbxConnected
    fun setLbxTimestamp(value: Long) { lbxTimestamp = value }
    fun lbxTimestamp() = lbxTimestamp
    fun setDevices(value: ArrayList<Measurement>?) { devices = value }
    fun measurements() = devices
    fun setAlarmActive(value: Boolean) { alarmActive = value }
    fun hasAlarm() = alarmActive
    fun setTrack(value: Track?) { track = value }
    fun track() = track
}
