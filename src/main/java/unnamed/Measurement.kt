/*
 * Holds a logger's readings as parallel arrays of length `count`, next to its flags, alarm limits,
 * alarm states and diagnostics. Device.readMeasurement fills it from advertisements, and it is
 * serialized as a whole. The query methods derive the rest from these fields: input-type bits from
 * type or sensorFlags, invalid-value and error checks from the first reading, timeout rules from
 * interval and isArchive, and one alarm test per alarm type.
 */
package unnamed

import kotlinx.serialization.Serializable

/**
 * One live reading (or a batch of archive readings) of a logger, as the service receives it from
 * an advertisement or a GATT archive read. MainActivity hands it to SensorActivity as JSON.
 * Values of the reading arrays are in °C, %RH and hPa; [INVALID_HIGH] and [INVALID_LOW] mark a
 * reading above or below the sensor's range.
 */
@Serializable
class Measurement {
    @JvmField var id = 0
    /** 0 for loggers that advertise service data, 1 for the LB-509 family (manufacturer data). */
    @JvmField var kind = 0
    /** 0 temperature, 1 temperature and humidity, 2 external inputs, 3 LB-512 (flags decide). */
    @JvmField var type = 0
    @JvmField var name = ""
    /** The model name, e.g. "LB-533". */
    @JvmField var deviceName = ""
    @JvmField var address = ""
    @JvmField var rssi = 0
    /** Battery level from 0 to 1. */
    @JvmField var batteryLevel = 0f
    @JvmField var lowBattery = false
    @JvmField var offline = false
    @JvmField var locked = false
    @JvmField var uninstalled = false
    /**
     * Defaults to true; readMeasurement sets it false only for LB-509 readings until a
     * configuration frame is applied.
     */
    @JvmField var configLoaded = true
    @JvmField var syncAllowed = true
    /**
     * Sized to the enum and indexed by DeviceError ordinal.
     */
    @JvmField var errors = BooleanArray(DeviceError.values().size)

    /** Epoch seconds of the last reading. */
    @JvmField var timestamp = 0
    /** Logging interval in milliseconds. */
    @JvmField var interval = 0
    /** Advertising interval in seconds. */
    @JvmField var bleInterval = 0
    /** Alarm delay and repeat in minutes, among ConfigData.VALUES. */
    @JvmField var alarmDelay = 1
    @JvmField var alarmRepeat = 1
    @JvmField var channelMask = 0

    /**
     * Number of entries in the reading arrays; an advertisement sets 1 and hasMeasurement checks
     * for more than 0.
     */
    @JvmField var count = 0
    /** Seconds between two readings of a batch. */
    @JvmField var step = 60
    /**
     * Parallel to the value arrays: timestamps[i] belongs to temperatures[i] and the other arrays.
     */
    @JvmField var timestamps = IntArray(0)
    @JvmField var timeUnset = false
    @JvmField var temperatures = FloatArray(0)
    @JvmField var humidities = FloatArray(0)
    @JvmField var pressures = FloatArray(0)
    @JvmField var extTemperatures1 = FloatArray(0)
    @JvmField var extTemperatures2 = FloatArray(0)
    @JvmField var bin1 = FloatArray(0)
    @JvmField var bin2 = FloatArray(0)
    @JvmField var altTemp = false
    @JvmField var modelFlags = 0
    @JvmField var sensorFlags = 0

    /** Alarm limits of the temperature channels T1-T4, humidity, pressure and the E inputs. */
    @JvmField var minTemp = floatArrayOf(-20f, -20f, -20f, -20f)
    /**
     * Index 0 (T1) comes from the advertisement; indices 1 to 3 come from the configuration block.
     */
    @JvmField var maxTemp = floatArrayOf(120f, 120f, 120f, 120f)
    @JvmField var minHumidity = 0f
    @JvmField var maxHumidity = 100f
    @JvmField var alarmPressureLow = 0f
    @JvmField var alarmPressureHigh = 0f
    @JvmField var alarmBin1Time = 0
    @JvmField var alarmBin2Time = 0
    /**
     * The E1 and E2 alarm times in seconds; readConfig copies them to alarmBin1Time and
     * alarmBin2Time as well.
     */
    @JvmField var limits = IntArray(2)

    /**
     * Index 0 is T1 and indices 1 and 2 are the external temperatures T2 and T3. Device never sets
     * index 3.
     */
    @JvmField var tempLowAlarm = BooleanArray(4)
    @JvmField var tempHighAlarm = BooleanArray(4)
    @JvmField var humidityLowAlarm = false
    @JvmField var humidityHighAlarm = false
    @JvmField var pressureAlarm = false
    @JvmField var bin1Alarm = false
    @JvmField var bin2Alarm = false

    /** Diagnostics of the LB-533: conversion times in ms and E input duty in %. */
    @JvmField var timeC1 = 0
    @JvmField var timeC2 = 0
    @JvmField var timeC3 = 0
    @JvmField var percentE1 = 0
    @JvmField var percentE2 = 0

    @JvmField var isArchive = false
    /** Archive records the device still holds after this batch. */
    @JvmField var archivePending = 0
    private var archiveDone = false
    /**
     * Set by setTimedOut and reported by hasAlarmType4A.
     */
    private var timedOut = false
    /**
     * True by default, so data count until setRecording(false) is called.
     */
    private var recording = true
    private var fromScan = false

    fun setArchiveDone(done: Boolean) { archiveDone = done }
    /** Each reading reaches the service once, so none arrives already stored. */
    fun isSaved() = false
    fun setTimedOut(value: Boolean) { timedOut = value }
    fun setRecording(value: Boolean) { recording = value }
    fun setFromScan(value: Boolean) { fromScan = value }
    fun isFromScan() = fromScan
    fun isAltTemp() = altTemp
    fun isUninstalled() = uninstalled

    /**
     * Example: an LB-509 with id 10001234 gives 1234.
     */
    fun getSerial(): Any = id - DeviceType.idOffset(deviceName)

    /** The input types this logger measures, as bits (1 temperature, 3 humidity, 4 pressure, 5-8 ext). */
    fun inputTypes(): Int = when (type) {
        0 -> 1 shl 1
        1 -> (1 shl 1) or (1 shl 3)
        2 -> (1 shl 5) or (1 shl 6)
        else -> listOf(
            SensorFlag.TEMPERATURE_PRESENT to 1, SensorFlag.HUMIDITY_PRESENT to 3, SensorFlag.PRESSURE_PRESENT to 4,
            SensorFlag.EXT_TEMPERATURE_1_PRESENT to 5, SensorFlag.EXT_TEMPERATURE_2_PRESENT to 6,
            SensorFlag.BIN_1_PRESENT to 7, SensorFlag.BIN_2_PRESENT to 8,
        ).filter { Device.flagChecker.hasSensorFlag(it.first, sensorFlags) }.fold(0) { bits, it -> bits or (1 shl it.second) }
    }

    fun hasMeasurement() = count > 0
    /**
     * Both bounds are inclusive. INVALID_HIGH equals the advertisement's 0x7FFF no-value code
     * divided by 10, so missing channels count as invalid.
     */
    fun isInvalidValue(value: Float) = value >= INVALID_HIGH || value <= INVALID_LOW

    fun hasErrors() = errors.any { it }
    /**
     * These checks look only at the first reading of each array; an empty array gives false.
     */
    fun hasHighError() = temperatures.isNotEmpty() && temperatures[0] >= INVALID_HIGH
    fun hasLowError() = temperatures.isNotEmpty() && temperatures[0] <= INVALID_LOW
    fun hasHumidityLowError() = humidities.isNotEmpty() && humidities[0] <= INVALID_LOW
    fun hasWarnings() = uninstalled || hasErrors()

    /** A device that is not recorded on the current track keeps its record but not its data. */
    fun isDataIgnored() = !recording
    /**
     * Archive batches never time out, and neither does a zero interval.
     */
    fun isTimeoutEnabled() = interval > 0 && !isArchive
    fun isTimeoutIgnored() = !isTimeoutEnabled()
    /**
     * In milliseconds. Example: a 10-minute interval gives 600000.
     */
    fun getTimeoutDelay() = interval

    // Alarm types, numbered as AlarmType: 0 temperature, 1 humidity, 3 battery, 4A no data,
    // 4B offline, 5 and 6 external temperatures, 7 pressure, 8A and 8B the binary inputs.
    fun hasAlarmType0() = tempLowAlarm[0] || tempHighAlarm[0]
    fun hasAlarmType1() = humidityLowAlarm || humidityHighAlarm
    fun hasAlarmType3() = lowBattery
    fun hasAlarmType4A() = timedOut
    fun hasAlarmType4B() = offline
    fun hasAlarmType5() = tempLowAlarm[1] || tempHighAlarm[1]
    fun hasAlarmType6() = tempLowAlarm[2] || tempHighAlarm[2]
    fun hasAlarmType7() = pressureAlarm
    fun hasAlarmType8A() = bin1Alarm
    fun hasAlarmType8B() = bin2Alarm

    companion object {
        const val INVALID_HIGH = 3276.7f
        const val INVALID_LOW = -3276.8f

        /** LB-509 names are stored padded to their fixed field; the padding is not shown. */
        @JvmStatic
        fun getDisplayName(kind: Int, name: String?): String = if (kind == 1) name.orEmpty().trim() else name.orEmpty()
    }
}
