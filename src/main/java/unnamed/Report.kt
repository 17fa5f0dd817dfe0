/*
 * A plain holder for one report row: which device and input it reads, their types, and the config
 * it belongs to. It also holds the alarm limits for three temperatures, humidity and pressure,
 * plus alarmBin1Time and alarmBin2Time. @JvmField exposes every field to Java as a plain field.
 */
package unnamed

/** One report row: a device input (input type) whose readings make a report. */
class Report {
    @JvmField var id = 0
    @JvmField var name: String? = null
    @JvmField var input = 0
    @JvmField var deviceId = 0
    @JvmField var inputType = 0
    @JvmField var deviceType = 0
    @JvmField var alarmTemperatureLow1 = 0f
    @JvmField var alarmTemperatureHigh1 = 0f
    @JvmField var alarmTemperatureLow2 = 0f
    @JvmField var alarmTemperatureHigh2 = 0f
    @JvmField var alarmTemperatureLow3 = 0f
    @JvmField var alarmTemperatureHigh3 = 0f
    @JvmField var alarmHumidityLow = 0f
    @JvmField var alarmHumidityHigh = 0f
    @JvmField var configId = 0
    @JvmField var deviceTypeName: String? = null
    @JvmField var alarmPressureLow = 0f
    @JvmField var alarmPressureHigh = 0f
    @JvmField var alarmBin1Time = 0
    @JvmField var alarmBin2Time = 0

    /** The serial number printed on the report: the device id less its model's id offset. */
    fun getSensorNumber(): Int = deviceId - DeviceType.idOffset(deviceTypeName.orEmpty())
}
