/*
 * Runs the Bluetooth side of store monitoring: a continuous low-latency scan whose advertisements
 * become Measurements passed to StoreServiceListener, and short GATT sessions for reading a
 * logger's archive, sending a password, changing it or writing its configuration. All GATT
 * callbacks are re-posted to the main looper, so the device maps and the single current session
 * are only touched on the main thread. Opening a session closes the previous one, and every
 * session ends in close, either on its final response or through failed, which routes the error to
 * the listener or callbacks by operation.
 */
package pl.draterel.store_logger.manager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.SparseIntArray
import unnamed.ConfigData
import unnamed.DbRepository
import unnamed.Device
import unnamed.Log
import unnamed.Measurement
import unnamed.Prefs
import unnamed.ReportDatabase
import unnamed.StatsCalculator
import unnamed.StoreServiceListener
import unnamed.Track
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Scans for the loggers, turns their advertisements into Measurements for the service (skipping
 * removed devices), and talks GATT to one logger at a time: archive read, password and
 * configuration.
 */
@SuppressLint("MissingPermission")
class TrackingController(
    private val context: Context,
    private val settings: Prefs,
    private val db: ReportDatabase,
    repository: DbRepository,
    private val maxDevices: Int,
    track: Track?,
    private val listener: StoreServiceListener,
    private val callbacks: TrackingCallbacks,
) {
    /** What the controller reports to the service besides readings. */
    interface TrackingCallbacks {
        fun onConfigChanged()
        fun onServerStopped()
        fun onPasswordChangeStarted()
        fun onPasswordChangeEnded(status: Int)
    }

    /** The devices heard on this track (value 1), at most maxDevices of them. */
    private val deviceIds = SparseIntArray()
    /**
     * The last measurement heard from each device id; it supplies addresses for session lookup,
     * metadata for archive batches, and the locked flag a password clears.
     */
    private val lastSeen = HashMap<Int, Measurement>()
    /** The last configuration frame of each LB-509 logger. */
    private val configFrames = HashMap<Int, ByteArray>()
    /**
     * Connections and responses are handled here on the main thread, and session timeouts run here
     * too.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * At most one GATT session exists; it is replaced by open and cleared by its own close.
     */
    private var session: Session? = null

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onAdvertisement(result)
        }

        override fun onScanFailed(errorCode: Int) {
            Log.error("[TrackingController] scan failed $errorCode")
            // A failed scan is reported as the server stopping; nothing restarts it here.
            callbacks.onServerStopped()
        }
    }

    fun getDeviceIds() = deviceIds

    fun startScan() {
        // Returns without scanning when Bluetooth is missing or off.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return
        try {
            val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            scanner.startScan(StatsCalculator.scanFilters(), scanSettings, scanCallback)
        } catch (e: SecurityException) {
            Log.error("[TrackingController] scan refused: ${e.message}")
            callbacks.onServerStopped()
        }
    }

    fun stopScan() {
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            Log.error("[TrackingController] stop scan: ${e.message}")
        }
        // Stopping the scan also ends any GATT session in progress.
        session?.close()
    }

    private fun onAdvertisement(result: ScanResult) {
        val record = result.scanRecord ?: return
        val serviceData = record.getServiceData(StatsCalculator.SERVICE_UUID)
        val lb509 = serviceData == null
        // Service data under the scan UUID takes precedence; a logger sending only manufacturer
        // data counts as LB-509, and its first manufacturer entry is read.
        val data = serviceData ?: record.manufacturerSpecificData.takeIf { it.size() > 0 }?.valueAt(0) ?: return
        Device.configFrameId(data)?.let {
            // A configuration frame only updates the cache and yields no reading.
            configFrames[it] = data
            return
        }
        val m = Device.readMeasurement(data, result.device.address, result.rssi, lb509) ?: return
        // The last cached configuration frame for this id fills in fields of every later reading.
        configFrames[m.id]?.let { Device.applyConfigFrame(it, m) }
        // Devices marked removed in the database are dropped before they are counted or
        // remembered.
        if (db.isDeviceRemoved(m.id)) return
        // With maxDevices 2 and ids 1 and 2 already held, id 3 is not added but is still
        // remembered and reported below.
        if (deviceIds.indexOfKey(m.id) < 0 && deviceIds.size() < maxDevices) deviceIds.put(m.id, 1)
        lastSeen[m.id] = m
        listener.onDataReceived(m)
    }

    /** A device counts while it belongs to the track, is not removed and was last heard at [address] (if heard). */
    fun isDeviceActive(device: Measurement, address: String?): Boolean =
        deviceIds.get(device.id) == 1 && !db.isDeviceRemoved(device.id) && (lastSeen[device.id]?.address ?: address) == address

    /** A device not heard for twice its logging interval and a minute counts as offline. */
    fun refreshDevice(device: Measurement) {
        // Silence is in seconds, while the interval is compared in milliseconds: with interval
        // 300000, a device silent for more than 660 s is offline.
        val silence = System.currentTimeMillis() / 1000 - device.timestamp
        // This only ever sets offline; a device heard again needs a new Measurement to be online.
        if (device.interval > 0 && silence * 1000 > device.interval * 2L + 60000) device.offline = true
    }

    fun removeDevice(device: Measurement) {
        // Only the in-memory state is cleared; the database is not changed here.
        deviceIds.delete(device.id)
        lastSeen.remove(device.id)
    }

    fun restoreDevice(deviceId: Int) {
        db.getDeviceById(deviceId)?.let { db.restoreDevice(it) }
        settings.addDeviceId(deviceId)
        // Restored devices rejoin the track only while there is room under maxDevices.
        if (deviceIds.size() < maxDevices) deviceIds.put(deviceId, 1)
    }

    /*
     * GATT protocol of the loggers. Service 0000cbf0-…, characteristic COMMAND (0000cbf1-…, write)
     * and RESPONSE (0000cbf2-…, notify). Little-endian:
     *   commands   01 READ_ARCHIVE   [clear:1][from timestamp, epoch s:4]
     *              02 PASSWORD       [password, UTF-8]
     *              03 SET_PASSWORD   [new password, UTF-8]
     *              04 CONFIG         see encodeConfig
     *   responses  81 ARCHIVE_BEGIN  [records:2]
     *              82 RECORDS        [first index:2][count:1][step s:2][first timestamp:4] then per
     *                                record [temperature ×10:2][humidity ×10:2][external temperature
     *                                1 ×10:2][external temperature 2 ×10:2][pressure ×10 hPa:2]
     *                                [binary inputs:1, bit0 E1, bit1 E2] (0x7FFF: none, read as
     *                                Measurement.INVALID_HIGH)
     *              83 ARCHIVE_END    [records left on the device:2]; while records are left the app
     *                                reads on from the one after the last received
     *              84 PASSWORD_DONE  [status:1] (0 done, 1 refused)
     *              85 CONFIG_DONE    [status:1]
     *              8F ERROR          [code:1] (1 unknown, 2 not supported, 4 corrupted records)
     */
    private enum class Operation { ARCHIVE, PASSWORD, CHANGE_PASSWORD, CONFIG }

    /**
     * The command is 6 bytes: code, clear flag and the start timestamp; all sends 0 as the start,
     * whatever timestampStart holds.
     */
    fun readArchive(address: String, clear: Boolean, timestampStart: Int, all: Boolean) {
        val command = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
            .put(CMD_READ_ARCHIVE).put(if (clear) 1 else 0).putInt(if (all) 0 else timestampStart).array()
        open(address, Operation.ARCHIVE, command)
    }

    fun setPassword(address: String?, password: String?) =
        open(address, Operation.PASSWORD, byteArrayOf(CMD_PASSWORD) + password.orEmpty().toByteArray())

    fun changePassword(address: String?, newPassword: String?) {
        // Announced before connecting, so every later failure of this operation, including a bad
        // address, is answered by onPasswordChangeEnded.
        callbacks.onPasswordChangeStarted()
        open(address, Operation.CHANGE_PASSWORD, byteArrayOf(CMD_SET_PASSWORD) + newPassword.orEmpty().toByteArray())
    }

    fun applyConfig(config: ConfigData) = open(config.address, Operation.CONFIG, encodeConfig(config))

    /** Starts a GATT session with one logger; a session already running is replaced. */
    private fun open(address: String?, operation: Operation, command: ByteArray) {
        session?.close()
        val device = try {
            // A malformed address makes getRemoteDevice throw IllegalArgumentException; it is
            // treated like a device that cannot be found.
            adapter?.getRemoteDevice(address.orEmpty())
        } catch (e: IllegalArgumentException) {
            null
        }
        if (device == null) {
            failed(operation, ERROR_NOT_FOUND, null)
            return
        }
        // The device id comes from the last reading heard at this address, 0 if none, and labels
        // archive batches and the unlock.
        val id = lastSeen.values.firstOrNull { it.address == address }?.id ?: 0
        // Creating the session starts its timeout, so a connection that never completes still
        // fails after TIMEOUT_MS.
        val started = Session(operation, command, id)
        session = started
        try {
            // Connects directly, without waiting for the device to come into range later.
            started.gatt = device.connectGatt(context, false, started)
        } catch (e: SecurityException) {
            failed(operation, ERROR_NOT_FOUND, started)
        }
    }

    private fun failed(operation: Operation, code: Int, session: Session?) {
        // The session is closed first, so a late response from it is ignored.
        session?.close()
        when (operation) {
            Operation.ARCHIVE -> listener.onDataArchiveError(code)
            // Every failed password change reports status 1, whatever the error code.
            Operation.CHANGE_PASSWORD -> callbacks.onPasswordChangeEnded(1)
            else -> Log.error("[TrackingController] $operation failed: $code")
        }
    }

    /**
     * Both the GATT callback and the state of one request; it acts only while it is still the
     * current session and hands every callback to the main handler.
     */
    private inner class Session(val operation: Operation, val command: ByteArray, val deviceId: Int) : BluetoothGattCallback() {
        var gatt: BluetoothGatt? = null
        private var total = 0
        /**
         * Seconds between archive records, updated from each records frame; 60 until one arrives.
         */
        private var step = 60
        /** Records received before the current read. */
        private var readUpTo = 0
        private val timestamps = ArrayList<Int>()
        /** Per record: temperature, humidity, external temperatures 1 and 2, pressure, inputs E1 and E2. */
        private val records = ArrayList<FloatArray>()
        /**
         * Fires when no response arrives for TIMEOUT_MS; each response rearms it.
         */
        private val timeout = Runnable { failed(operation, ERROR_NOT_FOUND, this) }

        init {
            handler.postDelayed(timeout, TIMEOUT_MS)
        }

        fun close() {
            handler.removeCallbacks(timeout)
            gatt?.close()
            gatt = null
            // A replaced session closing late leaves the newer current session in place.
            if (session === this) session = null
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
                else if (session === this) failed(operation, ERROR_NOT_FOUND, this)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                val service = gatt.getService(SERVICE)
                val commandCharacteristic = service?.getCharacteristic(COMMAND)
                val response = service?.getCharacteristic(RESPONSE)
                // Both characteristics must exist and notifications must be enabled before the
                // command is written.
                if (commandCharacteristic == null || response == null || !gatt.setCharacteristicNotification(response, true)) {
                    failed(operation, ERROR_NOT_SUPPORTED, this)
                    return@post
                }
                gatt.writeCharacteristic(commandCharacteristic, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            handler.post { onResponse(gatt, value) }
        }

        private fun onResponse(gatt: BluetoothGatt, value: ByteArray) {
            // Empty frames and frames reaching a replaced session are ignored.
            if (value.isEmpty() || session !== this) return
            handler.removeCallbacks(timeout)
            handler.postDelayed(timeout, TIMEOUT_MS)
            val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
            when (value[0]) {
                RSP_ARCHIVE_BEGIN -> {
                    // A read that goes on adds to the same batch and the same progress.
                    if (readUpTo == 0) listener.onDataArchiveBegin(archiveMeasurement())
                    // The total adds records already received to those announced: 300 received and
                    // 200 announced give 500, so progress resumes at 60%.
                    total = timestamps.size + (buffer.getShort(1).toInt() and 0xFFFF)
                }
                RSP_RECORDS -> readRecords(buffer)
                RSP_ARCHIVE_END -> {
                    val m = archiveBatch()
                    m.archivePending = buffer.getShort(1).toInt() and 0xFFFF
                    // Reads on only while the device reports more and the last read delivered new
                    // records, so a read that returns nothing cannot loop.
                    if (Device.hasMoreArchive(m) && timestamps.size > readUpTo) {
                        readUpTo = timestamps.size
                        val next = command.copyOf()
                        // The original command is reused with its start timestamp, at byte 2, set
                        // just past the last record: last 1000 gives 1001, and the clear flag is
                        // unchanged.
                        ByteBuffer.wrap(next).order(ByteOrder.LITTLE_ENDIAN).putInt(2, timestamps.last() + 1)
                        gatt.writeCharacteristic(gatt.getService(SERVICE).getCharacteristic(COMMAND), next, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                        return
                    }
                    close()
                    // The batch is delivered only if it holds measurements, but the end is always
                    // reported.
                    if (m.hasMeasurement()) listener.onDataArchiveReceived(m)
                    listener.onDataArchiveEnded(m, true)
                }
                RSP_PASSWORD_DONE -> {
                    close()
                    // A password change passes the device status on; a plain password with status
                    // 0 unlocks the device last heard under this session's id.
                    if (operation == Operation.CHANGE_PASSWORD) callbacks.onPasswordChangeEnded(value[1].toInt())
                    else if (value[1].toInt() == 0) lastSeen[deviceId]?.locked = false
                }
                RSP_CONFIG_DONE -> {
                    close()
                    // Only status 0 reports a configuration change; other statuses just end the
                    // session.
                    if (value[1].toInt() == 0) callbacks.onConfigChanged()
                }
                // The device's error code is passed on, so an archive read ends with
                // onDataArchiveError and that code.
                RSP_ERROR -> failed(operation, value[1].toInt(), this)
            }
        }

        /** A batch of archive readings, in the shape the service stores live ones. */
        private fun archiveMeasurement() = Measurement().also { m ->
            val seen = lastSeen[deviceId]
            m.id = deviceId
            m.name = seen?.name.orEmpty()
            m.deviceName = seen?.deviceName.orEmpty()
            m.type = seen?.type ?: 0
            m.kind = seen?.kind ?: 0
            m.modelFlags = seen?.modelFlags ?: 0
            m.sensorFlags = seen?.sensorFlags ?: 0
            m.isArchive = true
        }

        /** Records are gathered and handed over as one batch at the end, so they are stored in order. */
        private fun readRecords(buffer: ByteBuffer) {
            // Frame offsets: count at 3, step at 4, first timestamp at 6, records from 10 at
            // RECORD_SIZE bytes each.
            val count = buffer.get(3).toInt() and 0xFF
            step = buffer.getShort(4).toInt() and 0xFFFF
            val first = buffer.getInt(6)
            for (i in 0 until count) {
                val at = 10 + i * RECORD_SIZE
                val inputs = buffer.get(at + 10).toInt()
                // Timestamps are spaced by the step: first 1000, step 60 and count 3 give 1000,
                // 1060 and 1120.
                timestamps += first + i * step
                // Values are signed and divided by ten, so -55 becomes -5.5; E1 and E2 are bits 0
                // and 1 of the inputs byte, as 0 or 1.
                records += floatArrayOf(buffer.getShort(at) / 10f, buffer.getShort(at + 2) / 10f, buffer.getShort(at + 4) / 10f,
                    buffer.getShort(at + 6) / 10f, buffer.getShort(at + 8) / 10f, (inputs and 1).toFloat(), (inputs shr 1 and 1).toFloat())
            }
            // Progress is a whole percentage of the total: 250 of 500 records reports 50 of 100.
            if (total > 0) listener.onDataArchiveProgressChanged(timestamps.size * 100 / total, 100)
        }

        private fun archiveBatch() = archiveMeasurement().also { m ->
            m.step = step
            m.count = timestamps.size
            m.timestamps = timestamps.toIntArray()
            // Turns the per-record arrays into one array per channel, indexed as in records.
            fun channel(c: Int) = FloatArray(records.size) { records[it][c] }
            m.temperatures = channel(0)
            m.humidities = channel(1)
            m.extTemperatures1 = channel(2)
            m.extTemperatures2 = channel(3)
            m.pressures = channel(4)
            m.bin1 = channel(5)
            m.bin2 = channel(6)
            // The batch timestamp is its last record's, 0 when no records came.
            m.timestamp = timestamps.lastOrNull() ?: 0
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("0000cbf0-0000-1000-8000-00805f9b34fb")
        val COMMAND: UUID = UUID.fromString("0000cbf1-0000-1000-8000-00805f9b34fb")
        val RESPONSE: UUID = UUID.fromString("0000cbf2-0000-1000-8000-00805f9b34fb")
        const val CMD_READ_ARCHIVE: Byte = 0x01
        const val CMD_PASSWORD: Byte = 0x02
        const val CMD_SET_PASSWORD: Byte = 0x03
        const val CMD_CONFIG: Byte = 0x04
        const val RSP_ARCHIVE_BEGIN: Byte = 0x81.toByte()
        const val RSP_RECORDS: Byte = 0x82.toByte()
        const val RSP_ARCHIVE_END: Byte = 0x83.toByte()
        const val RSP_PASSWORD_DONE: Byte = 0x84.toByte()
        const val RSP_CONFIG_DONE: Byte = 0x85.toByte()
        const val RSP_ERROR: Byte = 0x8F.toByte()
        const val ERROR_NOT_SUPPORTED = 2
        /**
         * Used for timeouts, disconnects and bad addresses as well as missing devices.
         */
        const val ERROR_NOT_FOUND = 3
        /**
         * Counted from the session's start or its last response, not over the whole session.
         */
        private const val TIMEOUT_MS = 10000L
        /**
         * Five 2-byte values and one inputs byte per record.
         */
        const val RECORD_SIZE = 11

        /**
         * CONFIG command: [04][T1-T4 low ×10:2 each][T1-T4 high ×10:2 each][RH low:1][RH high:1]
         * [E1:2][E2:2][BLE interval s:2][logging interval min:1][alarm repeat min:1]
         * [alarm delay min:1][channel mask:1][name length:1][name, UTF-8]
         */
        fun encodeConfig(config: ConfigData): ByteArray {
            val name = config.name.toByteArray()
            // 30 bytes are the command code plus the fixed fields before the name: 1 + 8 + 8 + 2 +
            // 4 + 2 + 4 + 1.
            val buffer = ByteBuffer.allocate(30 + name.size).order(ByteOrder.LITTLE_ENDIAN).put(CMD_CONFIG)
            // Exactly four low and four high limits are expected, since the buffer is sized for
            // four each; more would overflow it. Tenths are truncated, so -5.55 is sent as -55.
            config.minTemp.forEach { buffer.putShort((it * 10).toInt().toShort()) }
            config.maxTemp.forEach { buffer.putShort((it * 10).toInt().toShort()) }
            buffer.put(config.minHumidity.toByte()).put(config.maxHumidity.toByte())
            // limits must hold at least two values, the E1 and E2 fields.
            buffer.putShort(config.limits[0].toShort()).putShort(config.limits[1].toShort())
            buffer.putShort(config.bleInterval.toShort())
            buffer.put(config.interval.toByte()).put(config.alarmRepeat.toByte()).put(config.alarmDelay.toByte())
            buffer.put(config.channelMask.toByte()).put(name.size.toByte()).put(name)
            return buffer.array()
        }
    }
}
