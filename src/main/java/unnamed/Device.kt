/*
 * Turns BLE advertisement payloads into Measurement readings and into the Device records the
 * search scan keeps. readMeasurement checks the payload length for its kind, looks up the model
 * from the first byte, then reads fixed little-endian offsets. Kind 0 payloads also carry the
 * configuration block that readConfig parses. LB-509 readings arrive without configuration:
 * configFrameId recognises the separate frame and applyConfigFrame copies its settings into a
 * reading. Device objects also keep the naming rule, so that the " #id" suffix never stacks.
 */
package unnamed

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A logger as ReportDatabase stores it: its id, name, model and alarm limits (in the unit, stored
 * in tenths). Two live devices may not share a name: the later one takes its alternate name,
 * "name #id", until the first one gives the name up.
 */
class Device {
    @JvmField var deviceId = 0
    @JvmField var trackId = 0
    @JvmField var name = ""
    @JvmField var deviceType = 0
    /** The model name, one of DeviceType.models. */
    @JvmField var typeName = ""
    @JvmField var alarmTemperatureLow1 = 0f
    @JvmField var alarmTemperatureHigh1 = 0f
    @JvmField var alarmTemperatureLow2 = 0f
    @JvmField var alarmTemperatureHigh2 = 0f
    @JvmField var alarmTemperatureLow3 = 0f
    @JvmField var alarmTemperatureHigh3 = 0f
    @JvmField var alarmHumidityLow = 0f
    @JvmField var alarmHumidityHigh = 0f
    @JvmField var alarmPressureLow = 0f
    @JvmField var alarmPressureHigh = 0f
    @JvmField var alarmBin1Time = 0
    @JvmField var alarmBin2Time = 0
    @JvmField var removed = false
    /** Bit n set: the device has input type n (1 temperature, 3 humidity, 4 pressure, 5-8 ext). */
    @JvmField var inputTypes = 0
    @JvmField var resultFlags = 0
    /**
     * Set only by markNameConflict and never cleared here. While it is set, hasAlternateName is
     * true even if the name has no suffix.
     */
    private var nameConflict = false

    val id get() = deviceId
    val model get() = typeName

    /**
     * Strips the suffix only for this device's own id. With id 7, "Fridge #7" becomes "Fridge";
     * with id 8 it stays "Fridge #7".
     */
    private fun baseName() = name.removeSuffix(ALT_SEPARATOR + deviceId)

    /**
     * Built from baseName, so calling it again on "Fridge #7" gives "Fridge #7", not "Fridge #7
     * #7".
     */
    fun getAlternateName() = baseName() + ALT_SEPARATOR + deviceId
    fun hasAlternateName() = nameConflict || name.endsWith(ALT_SEPARATOR + deviceId)
    fun markNameConflict() { nameConflict = true }

    /**
     * An empty name falls back to model and serial. Example: an LB-512 with id 50001234 shows as
     * "LB-512 SN: 1234".
     */
    fun displayName() = if (name.isEmpty()) "$typeName SN: ${serialNumber()}" else name
    /**
     * Subtracts the model's id offset, undoing what deviceId added.
     */
    fun serialNumber(): Any = deviceId - DeviceType.idOffset(typeName)

    /**
     * Tests bit n. Example: inputTypes 10 (binary 1010) has bits 1 and 3, so hasTemperature and
     * hasHumidity are true and hasPressure is false.
     */
    private fun hasInput(inputType: Int) = (inputTypes shr inputType) and 1 == 1
    fun hasTemperature() = hasInput(1)
    fun hasHumidity() = hasInput(3)
    fun hasPressure() = hasInput(4)
    fun hasExtTemperature1() = hasInput(5)
    fun hasExtTemperature2() = hasInput(6)

    /** Reads the model and sensor flags of an LB-512 advertisement. */
    object FlagChecker {
        // Each mask is a single bit. Example: flags 6 holds LB512_B_FLAG and LB512_T_FLAG but not
        // LB512_H_FLAG.
        fun hasModelFlag(flag: ModelFlag, flags: Int) = flags and flag.mask != 0
        fun hasSensorFlag(flag: SensorFlag, flags: Int) = flags and flag.mask != 0
    }

    companion object {
        private const val ALT_SEPARATOR = " #"
        /**
         * The LB-509 name starts right after error byte 17. A kind 0 name starts after the 27-byte
         * configuration block at 36, that is at byte 63.
         */
        private const val NAME_OFFSET = 18
        private const val CONFIG_OFFSET = 36
        private const val CONFIG_SIZE = 27
        /**
         * High bit of the first byte; it marks an LB-509 configuration frame instead of a reading.
         */
        private const val CONFIG_FRAME = 0x80

        /**
         * Exposes FlagChecker as a static field for Java callers; Measurement.inputTypes reads
         * sensor flags through it.
         */
        @JvmField
        val flagChecker = FlagChecker

        /** LB-509L loggers keep no archive and no password: sync and password are not offered. */
        @JvmStatic
        fun isLimited(data: Measurement) = data.deviceName == "LB-509L"

        /** True while the device still holds archive records after the batch just read. */
        @JvmStatic
        fun hasMoreArchive(data: Measurement) = data.archivePending > 0

        /**
         * Decodes one advertisement payload: the service data under 0000cbff-…, or for the LB-509
         * family (lb509, kind 1) the first manufacturer-specific entry. Little-endian:
         * ```
         *  0      model code, the index into DeviceType.models
         *  1-4    serial number (uint32)
         *  5      flags: bit0 low battery, bit1 locked, bit2 offline, bit3 T1 low alarm,
         *         bit4 T1 high alarm, bit5 RH low alarm, bit6 RH high alarm, bit7 uninstalled
         *  6      battery in %
         *  7-8    temperature ×10 (int16; 0x7FFF: no value, read as Measurement.INVALID_HIGH)
         *  9-10   humidity ×10 (int16; 0x7FFF: no value)
         *  11-12  logging interval in seconds (uint16)
         *  13-14  T1 low alarm limit ×10 (int16)
         *  15-16  T1 high alarm limit ×10 (int16)
         *  17     errors: bit n set reports DeviceError n (bit0 BRING_UP, bit1 NO_CAL)
         * kind 0 (extended advertising) goes on with its other channels and its configuration:
         *  18-19  external temperature 1 ×10 (int16; 0x7FFF: no value)
         *  20-21  external temperature 2 ×10 (int16; 0x7FFF: no value)
         *  22-23  pressure ×10 in hPa (int16; 0x7FFF: no value)
         *  24     binary inputs: bit0 E1, bit1 E2
         *  25     model flags (ModelFlag), 26 sensor flags (SensorFlag)
         *  27     alarm flags: bit0 T2 low, bit1 T2 high, bit2 T3 low, bit3 T3 high, bit4 pressure,
         *         bit5 E1 input, bit6 E2 input (T2 and T3 are the external temperatures 1 and 2)
         *  28-33  diagnostics: conversion times C1-C3 in ms (uint16 each)
         *  34     E1 input duty in %, 35 E2 input duty in %
         *  36-62  configuration block, see readConfig
         * then, for both kinds, the name, UTF-8, zero padded (optional).
         * ```
         * An LB-509 has no room for its configuration: it sends it in a frame of its own,
         * [model code | 0x80][serial:4][configuration block] (see configFrameId). Until one is
         * heard its readings have configLoaded false.
         * Returns null for a payload that is too short or names an unknown model.
         */
        @JvmStatic
        fun readMeasurement(data: ByteArray, address: String, rssi: Int, lb509: Boolean): Measurement? {
            // Kind 0 needs at least 63 bytes and kind 1 at least 18. A payload of exactly that
            // length yields an empty name.
            val nameOffset = if (lb509) NAME_OFFSET else CONFIG_OFFSET + CONFIG_SIZE
            if (data.size < nameOffset) return null
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            // The first byte is read unsigned. Any index past the last model returns null. This
            // includes configuration frames, whose first byte is 128 or more.
            val model = DeviceType.models.getOrNull(buffer.get(0).toInt() and 0xFF) ?: return null
            val flags = buffer.get(5).toInt() and 0xFF
            val m = Measurement()
            m.kind = if (lb509) 1 else 0
            m.deviceName = model
            m.type = DeviceType.deviceType(buffer.get(0).toInt() and 0xFF)
            m.id = deviceId(buffer, model)
            m.address = address
            m.rssi = rssi
            m.lowBattery = flags and 1 != 0
            m.locked = flags and 2 != 0
            m.offline = flags and 4 != 0
            m.tempLowAlarm[0] = flags and 8 != 0
            m.tempHighAlarm[0] = flags and 16 != 0
            m.humidityLowAlarm = flags and 32 != 0
            m.humidityHighAlarm = flags and 64 != 0
            m.uninstalled = flags and 128 != 0
            // Byte 17, bit `ordinal`. Example: byte value 3 sets both BRING_UP and NO_CAL.
            for (error in DeviceError.values()) m.errors[error.ordinal] = buffer.get(17).toInt() shr error.ordinal and 1 == 1
            // A percentage mapped to 0..1. Example: 85 becomes 0.85.
            m.batteryLevel = (buffer.get(6).toInt() and 0xFF) / 100f
            // Unsigned seconds to milliseconds. Example: 600 becomes 600000.
            m.interval = (buffer.getShort(11).toInt() and 0xFFFF) * 1000
            // Signed int16 in tenths. Example: -55 becomes -5.5 °C.
            m.minTemp[0] = buffer.getShort(13) / 10f
            m.maxTemp[0] = buffer.getShort(15) / 10f
            // The name runs from nameOffset to the end of the payload, with trailing NUL padding
            // removed.
            m.name = String(data, nameOffset, data.size - nameOffset, Charsets.UTF_8).trimEnd('\u0000')
            // The phone's receive time in epoch seconds, not a time sent by the logger.
            m.timestamp = (System.currentTimeMillis() / 1000).toInt()
            // The reading stands for the logger's last sample, at a whole logging step.
            m.step = (m.interval / 1000).takeIf { it > 0 } ?: 60
            m.count = 1
            // A zero interval falls back to a 60 s step. Example: with step 300 and timestamp
            // 1000, the reading is dated 1000 - 100 = 900.
            m.timestamps = intArrayOf(m.timestamp - m.timestamp % m.step)
            // An LB-509 has no external or pressure channels, so those arrays get INVALID_HIGH,
            // which Measurement.isInvalidValue treats as no value.
            val none = Measurement.INVALID_HIGH
            m.temperatures = floatArrayOf(buffer.getShort(7) / 10f)
            m.humidities = floatArrayOf(buffer.getShort(9) / 10f)
            m.extTemperatures1 = floatArrayOf(if (lb509) none else buffer.getShort(18) / 10f)
            m.extTemperatures2 = floatArrayOf(if (lb509) none else buffer.getShort(20) / 10f)
            m.pressures = floatArrayOf(if (lb509) none else buffer.getShort(22) / 10f)
            // An LB-509 has no binary inputs byte, so bin1 and bin2 read 0.
            val inputs = if (lb509) 0 else buffer.get(24).toInt()
            m.bin1 = floatArrayOf((inputs and 1).toFloat())
            m.bin2 = floatArrayOf((inputs shr 1 and 1).toFloat())
            if (lb509) {
                // T1 limits come from bytes 13-16. All other limits keep Measurement's defaults
                // until applyConfigFrame runs.
                m.configLoaded = false
            } else {
                m.modelFlags = buffer.get(25).toInt() and 0xFF
                m.sensorFlags = buffer.get(26).toInt() and 0xFF
                // For i = 1, bits 0 and 1 go to index 1 (T2). For i = 2, bits 2 and 3 go to index
                // 2 (T3). Index 3 is never set from an advertisement.
                val alarms = buffer.get(27).toInt()
                for (i in 1..2) {
                    m.tempLowAlarm[i] = alarms shr (i * 2 - 2) and 1 == 1
                    m.tempHighAlarm[i] = alarms shr (i * 2 - 1) and 1 == 1
                }
                m.pressureAlarm = alarms and 16 != 0
                m.bin1Alarm = alarms and 32 != 0
                m.bin2Alarm = alarms and 64 != 0
                m.timeC1 = buffer.getShort(28).toInt() and 0xFFFF
                m.timeC2 = buffer.getShort(30).toInt() and 0xFFFF
                m.timeC3 = buffer.getShort(32).toInt() and 0xFFFF
                m.percentE1 = buffer.get(34).toInt() and 0xFF
                m.percentE2 = buffer.get(35).toInt() and 0xFF
                readConfig(buffer, CONFIG_OFFSET, m)
            }
            return m
        }

        /**
         * The configuration block, little-endian:
         * ```
         *  0-1    BLE (advertising) interval in seconds (uint16)
         *  2      alarm delay in minutes, 3 alarm repeat in minutes, 4 channel mask
         *  5      RH low alarm limit in %, 6 RH high alarm limit in %
         *  7-8    E1 limit, 9-10 E2 limit (uint16): the input alarm times in seconds
         *  11-16  T2-T4 low alarm limits ×10 (int16 each)
         *  17-22  T2-T4 high alarm limits ×10 (int16 each)
         *  23-24  pressure low alarm limit, 25-26 pressure high alarm limit, ×10 in hPa (uint16)
         * ```
         */
        private fun readConfig(buffer: ByteBuffer, at: Int, m: Measurement) {
            // `at` is 36 inside an advertisement and 5 inside an LB-509 configuration frame.
            m.bleInterval = buffer.getShort(at).toInt() and 0xFFFF
            m.alarmDelay = buffer.get(at + 2).toInt() and 0xFF
            m.alarmRepeat = buffer.get(at + 3).toInt() and 0xFF
            m.channelMask = buffer.get(at + 4).toInt() and 0xFF
            // Humidity limits are whole percent, without tenths.
            m.minHumidity = (buffer.get(at + 5).toInt() and 0xFF).toFloat()
            m.maxHumidity = (buffer.get(at + 6).toInt() and 0xFF).toFloat()
            // The two E input alarm times are kept twice, in limits and in alarmBin1Time and
            // alarmBin2Time.
            m.limits = intArrayOf(buffer.getShort(at + 7).toInt() and 0xFFFF, buffer.getShort(at + 9).toInt() and 0xFFFF)
            m.alarmBin1Time = m.limits[0]
            m.alarmBin2Time = m.limits[1]
            // Unsigned tenths of a hPa. Example: 10132 becomes 1013.2.
            m.alarmPressureLow = (buffer.getShort(at + 23).toInt() and 0xFFFF) / 10f
            m.alarmPressureHigh = (buffer.getShort(at + 25).toInt() and 0xFFFF) / 10f
            // For i = 1 the loop reads T2 low at at+11 and high at at+17; for i = 3 it reads T4 at
            // at+15 and at+21. Index 0 (T1) is left as the advertisement set it.
            for (i in 1..3) {
                m.minTemp[i] = buffer.getShort(at + 9 + i * 2) / 10f
                m.maxTemp[i] = buffer.getShort(at + 15 + i * 2) / 10f
            }
            m.configLoaded = true
        }

        /** The device id an LB-509 configuration frame belongs to; null for any other payload. */
        @JvmStatic
        fun configFrameId(data: ByteArray): Int? {
            // Rejects frames shorter than 32 bytes (5 header plus 27 configuration bytes) and any
            // frame whose first byte lacks the high bit.
            if (data.size < 5 + CONFIG_SIZE || data[0].toInt() and CONFIG_FRAME == 0) return null
            // Clearing the high bit gives the model index. Example: first byte 0x84 gives 4,
            // "LB-509".
            val model = DeviceType.models.getOrNull(data[0].toInt() and CONFIG_FRAME.inv() and 0xFF) ?: return null
            return deviceId(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), model)
        }

        /** The serial number at bytes 1-4 (uint32) in the model's id range. */
        private fun deviceId(buffer: ByteBuffer, model: String) =
            (buffer.getInt(1).toLong() and 0xFFFFFFFFL).toInt() + DeviceType.idOffset(model)

        /** Gives an LB-509 reading the settings of that logger's last configuration frame. */
        @JvmStatic
        fun applyConfigFrame(frame: ByteArray, m: Measurement) =
            readConfig(ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN), 5, m)

        /** The stored device of an advertisement, as MainActivity's search scan keeps it. */
        @JvmStatic
        fun fromAdvertisement(data: ByteArray, device: BluetoothDevice, rssi: Int, lb509: Boolean, record: ScanRecord): Device? {
            // Null for a short payload or an unknown model. Only id, name, model name and report
            // type are kept; the readings are dropped.
            val m = readMeasurement(data, device.address, rssi, lb509) ?: return null
            val d = Device()
            d.deviceId = m.id
            d.name = m.name
            d.typeName = m.deviceName
            d.deviceType = m.type
            return d
        }
    }
}
