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
    private var nameConflict = false

    val id get() = deviceId
    val model get() = typeName

    private fun baseName() = name.removeSuffix(ALT_SEPARATOR + deviceId)

    fun getAlternateName() = baseName() + ALT_SEPARATOR + deviceId
    fun hasAlternateName() = nameConflict || name.endsWith(ALT_SEPARATOR + deviceId)
    fun markNameConflict() { nameConflict = true }

    fun displayName() = if (name.isEmpty()) "$typeName SN: ${serialNumber()}" else name
    fun serialNumber(): Any = deviceId - DeviceType.idOffset(typeName)

    private fun hasInput(inputType: Int) = (inputTypes shr inputType) and 1 == 1
    fun hasTemperature() = hasInput(1)
    fun hasHumidity() = hasInput(3)
    fun hasPressure() = hasInput(4)
    fun hasExtTemperature1() = hasInput(5)
    fun hasExtTemperature2() = hasInput(6)

    /** Reads the model and sensor flags of an LB-512 advertisement. */
    object FlagChecker {
        fun hasModelFlag(flag: ModelFlag, flags: Int) = flags and flag.mask != 0
        fun hasSensorFlag(flag: SensorFlag, flags: Int) = flags and flag.mask != 0
    }

    companion object {
        private const val ALT_SEPARATOR = " #"
        private const val NAME_OFFSET = 17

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
         * family (lb509) the first manufacturer-specific entry. Little-endian:
         * ```
         *  0      model code, the index into DeviceType.models
         *  1-4    serial number (uint32)
         *  5      flags: bit0 low battery, bit1 locked, bit2 offline, bit3 T1 low alarm,
         *         bit4 T1 high alarm, bit5 RH low alarm, bit6 RH high alarm, bit7 uninstalled
         *  6      battery in %
         *  7-8    temperature ×10 (int16; 0x7FFF: no value, read as Measurement.INVALID_HIGH)
         *  9-10   humidity ×10 (int16; 0x7FFF: no value, read as Measurement.INVALID_HIGH)
         *  11-12  logging interval in seconds (uint16)
         *  13-14  T1 low alarm limit ×10 (int16)
         *  15-16  T1 high alarm limit ×10 (int16)
         *  17-    name, UTF-8, zero padded (optional)
         * ```
         * Returns null for a payload that is too short or names an unknown model.
         */
        @JvmStatic
        fun readMeasurement(data: ByteArray, address: String, rssi: Int, lb509: Boolean): Measurement? {
            if (data.size < NAME_OFFSET) return null
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            val model = DeviceType.models.getOrNull(buffer.get(0).toInt() and 0xFF) ?: return null
            val flags = buffer.get(5).toInt() and 0xFF
            val m = Measurement()
            m.kind = if (lb509) 1 else 0
            m.deviceName = model
            m.type = DeviceType.deviceType(buffer.get(0).toInt() and 0xFF)
            m.id = (buffer.getInt(1).toLong() and 0xFFFFFFFFL).toInt() + DeviceType.idOffset(model)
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
            m.batteryLevel = (buffer.get(6).toInt() and 0xFF) / 100f
            val temperature = buffer.getShort(7)
            val humidity = buffer.getShort(9)
            m.interval = (buffer.getShort(11).toInt() and 0xFFFF) * 1000
            m.minTemp[0] = buffer.getShort(13) / 10f
            m.maxTemp[0] = buffer.getShort(15) / 10f
            m.name = String(data, NAME_OFFSET, data.size - NAME_OFFSET, Charsets.UTF_8).trimEnd('\u0000')
            m.timestamp = (System.currentTimeMillis() / 1000).toInt()
            // The reading stands for the logger's last sample, at a whole logging step.
            m.step = (m.interval / 1000).takeIf { it > 0 } ?: 60
            m.count = 1
            m.timestamps = intArrayOf(m.timestamp - m.timestamp % m.step)
            m.temperatures = floatArrayOf(temperature / 10f)
            m.humidities = floatArrayOf(humidity / 10f)
            return m
        }

        /** The stored device of an advertisement, as MainActivity's search scan keeps it. */
        @JvmStatic
        fun fromAdvertisement(data: ByteArray, device: BluetoothDevice, rssi: Int, lb509: Boolean, record: ScanRecord): Device? {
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
