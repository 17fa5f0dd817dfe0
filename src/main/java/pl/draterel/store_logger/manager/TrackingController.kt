package pl.draterel.store_logger.manager

import android.content.Context
import android.util.SparseIntArray
import unnamed.ConfigData
import unnamed.DbRepository
import unnamed.Measurement
import unnamed.Prefs
import unnamed.ReportDatabase
import unnamed.StoreServiceListener
import unnamed.Track

/**
 * Scans for the loggers, turns their advertisements into Measurements for the service, and talks
 * GATT to one logger at a time: archive read, password and configuration.
 */
class TrackingController(
    private val context: Context,
    private val settings: Prefs,
    private val db: ReportDatabase,
    private val repository: DbRepository,
    private val maxDevices: Int,
    private val track: Track?,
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

    private val deviceIds = SparseIntArray()

    fun getDeviceIds() = deviceIds

    fun startScan() {
        // TODO(#3): BLE scan.
    }

    fun stopScan() {
        // TODO(#3): BLE scan.
    }

    fun isDeviceActive(device: Measurement, address: String?): Boolean {
        // TODO(#3)
        return true
    }

    fun refreshDevice(device: Measurement) {
        // TODO(#3)
    }

    fun removeDevice(device: Measurement) {
        // TODO(#3)
    }

    fun restoreDevice(deviceId: Int) {
        // TODO(#3)
    }

    fun readArchive(address: String, clear: Boolean, timestampStart: Int, all: Boolean) {
        // TODO(#3): GATT archive read.
    }

    fun setPassword(address: String?, password: String?) {
        // TODO(#3): GATT password.
    }

    fun changePassword(address: String?, newPassword: String?) {
        // TODO(#3): GATT password change.
    }

    fun applyConfig(config: ConfigData) {
        // TODO(#3): GATT configuration write.
    }
}
