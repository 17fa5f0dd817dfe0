/*
 * STAND-IN for a Bluetooth LE temperature logger. The loggers are devices and are not rebuilt;
 * this plain stand-in lives in Robolectric's Bluetooth shadows. From the readings a test gives it
 * it builds the advertisement bytes (the format Device.readMeasurement documents) and hands them
 * to the app's scan callbacks, and it answers the app's GATT requests (archive records, password,
 * configuration) in the protocol TrackingController documents.
 */
package stubs.logger

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import pl.draterel.store_logger.manager.TrackingController
import unnamed.DeviceError
import unnamed.DeviceType
import java.nio.ByteBuffer
import java.nio.ByteOrder

class StandInLogger(
    private val context: Context,
    val address: String,
    val model: String,
    val serial: Int,
    var name: String,
) {
    /** The current reading; null advertises none. */
    var temperature: Float? = 20f
    var humidity: Float? = null
    var extTemperature1: Float? = null
    var extTemperature2: Float? = null
    var pressure: Float? = null
    var input1 = false
        set(value) { if (value && !field) inputOnSince[0] = System.currentTimeMillis(); field = value }
    var input2 = false
        set(value) { if (value && !field) inputOnSince[1] = System.currentTimeMillis(); field = value }
    private val inputOnSince = LongArray(2)
    /** The errors the logger reports and its diagnostics (conversion times in ms, input duty in %). */
    val errors = mutableSetOf<DeviceError>()
    val conversionTimes = intArrayOf(0, 0, 0)
    val inputDuty = intArrayOf(0, 0)
    var battery = 90
    var lowBattery = false
    var locked = false
    var password = "000000"
    var rssi = -60
    /** The boards (ModelFlag) and sensors (SensorFlag) an LB-512 carries: all of them. */
    var modelFlags = if (model == "LB-512") 7 else 0
    var sensorFlags = if (model == "LB-512") 0x7F else 0

    /** The logger's configuration, as a CONFIG command sets it. */
    var intervalSeconds = 60
    var bleInterval = 60
    var alarmDelay = 1
    var alarmRepeat = 1
    var channelMask = 0xFF
    /** Alarm limits of T1-T4; T1's set the advertised alarm flags. */
    val lowLimits = floatArrayOf(-20f, -20f, -20f, -20f)
    val highLimits = floatArrayOf(30f, 120f, 120f, 120f)
    var humidityLow = 0
    var humidityHigh = 100
    /** E1 and E2 limits, the seconds an input stays on before its alarm; models without E inputs (type other than 2) hold 0. */
    val inputLimits = if (DeviceType.deviceType(DeviceType.models.indexOf(model)) == 2) intArrayOf(1, 1) else intArrayOf(0, 0)
    var pressureLow = 950f
    var pressureHigh = 1050f

    /**
     * Logged temperatures, one every [archiveStep] seconds from [archiveStart]; the other channels
     * are logged at their current readings.
     */
    val archive = mutableListOf<Float>()
    var archiveStart = 0
    var archiveStep = 60
    /** At most this many records go out per read; the rest stay for the next one. */
    var recordsPerRead = 1000
    /** When set, an archive read is answered with this error code. */
    var archiveError: Int? = null

    val id get() = serial + DeviceType.idOffset(model)

    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    private val lb509 get() = model.startsWith("LB-509")

    private fun tenths(value: Float?): Short = value?.let { (it * 10).toInt().toShort() } ?: 0x7FFF
    private fun inputs() = (if (input1) 1 else 0) or (if (input2) 2 else 0)

    /** Bit 0 when [value] is below [low], bit 1 when it is above [high]; 0 without a reading. */
    private fun outOfRange(value: Float?, low: Float, high: Float) =
        if (value == null) 0 else (if (value < low) 1 else 0) or (if (value > high) 2 else 0)

    /** T2/T3 (the external temperatures), pressure and input alarms against the logger's own limits. */
    private fun alarmFlags(): Int {
        var flags = outOfRange(extTemperature1, lowLimits[1], highLimits[1]) or (outOfRange(extTemperature2, lowLimits[2], highLimits[2]) shl 2)
        if (outOfRange(pressure, pressureLow, pressureHigh) != 0) flags = flags or 16
        listOf(input1, input2).forEachIndexed { i, on ->
            if (on && System.currentTimeMillis() - inputOnSince[i] >= inputLimits[i] * 1000L) flags = flags or (32 shl i)
        }
        return flags
    }

    /**
     * The advertisement payload; the logger sets its alarm flags from the readings and its limits.
     * An LB-509 sends its configuration in a frame of its own, [configFrame].
     */
    fun payload(): ByteArray {
        val nameBytes = name.toByteArray()
        var flags = 0
        if (lowBattery) flags = flags or 1
        if (locked) flags = flags or 2
        flags = flags or (outOfRange(temperature, lowLimits[0], highLimits[0]) shl 3) or
            (outOfRange(humidity, humidityLow.toFloat(), humidityHigh.toFloat()) shl 5)
        val buffer = ByteBuffer.allocate(if (lb509) 18 + nameBytes.size else 63 + nameBytes.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(DeviceType.models.indexOf(model).toByte())
            .putInt(serial)
            .put(flags.toByte())
            .put(battery.toByte())
            .putShort(tenths(temperature))
            .putShort(tenths(humidity))
            .putShort(intervalSeconds.toShort())
            .putShort(tenths(lowLimits[0]))
            .putShort(tenths(highLimits[0]))
            .put(errors.sumOf { 1 shl it.ordinal }.toByte())
        if (!lb509) {
            buffer.putShort(tenths(extTemperature1)).putShort(tenths(extTemperature2)).putShort(tenths(pressure))
                .put(inputs().toByte()).put(modelFlags.toByte()).put(sensorFlags.toByte()).put(alarmFlags().toByte())
            conversionTimes.forEach { buffer.putShort(it.toShort()) }
            buffer.put(inputDuty[0].toByte()).put(inputDuty[1].toByte())
            putConfig(buffer)
        }
        return buffer.put(nameBytes).array()
    }

    /** The configuration frame of an LB-509: [model code | 0x80][serial][configuration block]. */
    fun configFrame(): ByteArray {
        val buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
            .put((DeviceType.models.indexOf(model) or 0x80).toByte()).putInt(serial)
        putConfig(buffer)
        return buffer.array()
    }

    private fun putConfig(buffer: ByteBuffer) {
        buffer.putShort(bleInterval.toShort()).put(alarmDelay.toByte()).put(alarmRepeat.toByte()).put(channelMask.toByte())
            .put(humidityLow.toByte()).put(humidityHigh.toByte())
            .putShort(inputLimits[0].toShort()).putShort(inputLimits[1].toShort())
        for (i in 1..3) buffer.putShort(tenths(lowLimits[i]))
        for (i in 1..3) buffer.putShort(tenths(highLimits[i]))
        buffer.putShort(tenths(pressureLow)).putShort(tenths(pressureHigh))
    }

    /** The raw advertisement: service data under 0xCBFF, or LB-509 manufacturer data. */
    fun scanResult(payload: ByteArray = payload()): ScanResult {
        val type = if (lb509) 0xFF else 0x16
        val key = if (lb509) 0x0CBF else 0xCBFF
        val bytes = byteArrayOf(2, 1, 6, (3 + payload.size).toByte(), type.toByte(), key.toByte(), (key shr 8).toByte()) + payload
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), rssi, System.nanoTime())
    }

    /** Delivers one advertisement (an LB-509's configuration frame first) to every scan the app runs. */
    fun advertise() {
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        val results = if (lb509) listOf(scanResult(configFrame()), scanResult()) else listOf(scanResult())
        for (callback in scanner.scanCallbacks.toList()) results.forEach { callback.onScanResult(1, it) }
    }

    /** Makes the logger answer GATT connections to its address. */
    fun attach(): StandInLogger {
        Shadow.extract<ShadowBluetoothDevice>(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { connect(it) }
        return this
    }

    private fun connect(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val app = shadow.gattCallback
        val service = BluetoothGattService(TrackingController.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val command = BluetoothGattCharacteristic(TrackingController.COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val response = BluetoothGattCharacteristic(TrackingController.RESPONSE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        service.addCharacteristic(command)
        service.addCharacteristic(response)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(response)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            @Deprecated("API 33 writes hand the value over")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, characteristic, status)
                @Suppress("DEPRECATION")
                for (answer in answer(characteristic.value)) app.onCharacteristicChanged(gatt, response, answer)
            }
        })
        Handler(Looper.getMainLooper()).post { app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    private fun answer(command: ByteArray): List<ByteArray> {
        val buffer = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN)
        return when (command[0]) {
            TrackingController.CMD_READ_ARCHIVE -> readArchive(command[1].toInt() == 1, buffer.getInt(2))
            TrackingController.CMD_PASSWORD -> {
                val ok = String(command, 1, command.size - 1) == password
                if (ok) locked = false
                listOf(byteArrayOf(TrackingController.RSP_PASSWORD_DONE, if (ok) 0 else 1))
            }
            TrackingController.CMD_SET_PASSWORD -> {
                if (!locked) password = String(command, 1, command.size - 1)
                listOf(byteArrayOf(TrackingController.RSP_PASSWORD_DONE, if (locked) 1 else 0))
            }
            TrackingController.CMD_CONFIG -> {
                for (i in 0..3) {
                    lowLimits[i] = buffer.getShort(1 + i * 2) / 10f
                    highLimits[i] = buffer.getShort(9 + i * 2) / 10f
                }
                humidityLow = command[17].toInt() and 0xFF
                humidityHigh = command[18].toInt() and 0xFF
                inputLimits[0] = buffer.getShort(19).toInt() and 0xFFFF
                inputLimits[1] = buffer.getShort(21).toInt() and 0xFFFF
                bleInterval = buffer.getShort(23).toInt() and 0xFFFF
                intervalSeconds = (command[25].toInt() and 0xFF) * 60
                alarmRepeat = command[26].toInt() and 0xFF
                alarmDelay = command[27].toInt() and 0xFF
                channelMask = command[28].toInt() and 0xFF
                name = String(command, 30, command[29].toInt() and 0xFF)
                listOf(byteArrayOf(TrackingController.RSP_CONFIG_DONE, 0))
            }
            else -> listOf(byteArrayOf(TrackingController.RSP_ERROR, 2))
        }
    }

    private fun readArchive(clear: Boolean, from: Int): List<ByteArray> {
        archiveError?.let { return listOf(byteArrayOf(TrackingController.RSP_ERROR, it.toByte())) }
        val first = archive.indices.firstOrNull { archiveStart + it * archiveStep >= from } ?: archive.size
        val sent = (archive.size - first).coerceAtMost(recordsPerRead)
        val answers = mutableListOf(short(TrackingController.RSP_ARCHIVE_BEGIN, sent))
        for (chunk in (first until first + sent).chunked(4)) {
            val b = ByteBuffer.allocate(10 + chunk.size * TrackingController.RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .put(TrackingController.RSP_RECORDS).putShort((chunk[0] - first).toShort()).put(chunk.size.toByte())
                .putShort(archiveStep.toShort()).putInt(archiveStart + chunk[0] * archiveStep)
            for (i in chunk) {
                b.putShort(tenths(archive[i])).putShort(tenths(humidity)).putShort(tenths(extTemperature1))
                    .putShort(tenths(extTemperature2)).putShort(tenths(pressure)).put(inputs().toByte())
            }
            answers += b.array()
        }
        val left = archive.size - first - sent
        if (clear) {
            repeat(first + sent) { archive.removeAt(0) }
            archiveStart += (first + sent) * archiveStep
        }
        answers += short(TrackingController.RSP_ARCHIVE_END, left)
        return answers
    }

    private fun short(code: Byte, value: Int) =
        ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN).put(code).putShort(value.toShort()).array()
}
