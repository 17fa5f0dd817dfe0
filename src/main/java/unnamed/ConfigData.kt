/*
 * Holds one device's editable limits and timings with their defaults, serializable with
 * kotlinx.serialization. The companion maps minute values to spinner positions.
 */
package unnamed

import kotlinx.serialization.Serializable

/**
 * The alarm and logging configuration of one device, as SensorActivity edits it and the service
 * writes it to the logger. Index fields are spinner positions into [VALUES].
 */
@Serializable
class ConfigData {
    @JvmField var deviceId = 0
    @JvmField var name = ""
    @JvmField var address = ""
    /**
     * One entry per temperature channel; each channel defaults to a range of -20 to 120.
     */
    @JvmField var minTemp = floatArrayOf(-20f, -20f, -20f, -20f)
    @JvmField var maxTemp = floatArrayOf(120f, 120f, 120f, 120f)
    @JvmField var minHumidity = 0
    @JvmField var maxHumidity = 100
    @JvmField var limits = IntArray(2)
    /** Advertising interval in seconds. */
    @JvmField var bleInterval = 60
    @JvmField var intervalIndex = 0
    @JvmField var alarmDelayIndex = 0
    @JvmField var alarmRepeatIndex = 0
    /** Logging interval, alarm repeat and alarm delay in minutes. */
    @JvmField var interval = 1
    @JvmField var alarmRepeat = 1
    @JvmField var alarmDelay = 1
    @JvmField var channelMask = 0

    fun displayName(): String = name

    /**
     * Example: indexOf(15) is 4. indexOf(20) gets -1 from the array search, which is raised to 0
     * and so selects 1 minute.
     */
    companion object {
        /** The minute values the interval, delay and repeat spinners offer, in this order. */
        @JvmField
        val VALUES = intArrayOf(1, 2, 5, 10, 15, 30, 60)

        /** Spinner position of a minute value; values not offered select the first entry. */
        @JvmStatic
        fun indexOf(value: Int) = VALUES.indexOf(value).coerceAtLeast(0)
    }
}
