/*
 * Defines how the service talks to a data server. The service calls the abstract methods to queue
 * device, location and name changes, then calls send or finishTrack. The connection answers
 * asynchronously through Delegate.
 */
package unnamed

import android.location.Location

/** The service's link to a data server: it sends the track's data and reports back. */
abstract class DataServerConnection {
    /** What the connection reports to the service. */
    interface Delegate {
        fun onSendCompleted()
        fun onSendFailed()
        /**
         * The connected flag and a time in epoch milliseconds; for LbxConnection this is the
         * server's time on success and the phone's time on failure.
         */
        fun onLbxStatusChanged(connected: Boolean, timestamp: Long)
        fun onServerStartEnding()
        fun onServerEnded()
        fun onDisconnected()
    }

    abstract val isSending: Boolean

    /**
     * `first` asks for a full send of all devices; `withConfig` also fetches the server's
     * configuration.
     */
    abstract fun send(first: Boolean, withConfig: Boolean)
    abstract fun updateDevice(device: Measurement)
    abstract fun removeDevice(device: Measurement)
    abstract fun updateLocation(location: Location?)
    abstract fun setName(name: String?)
    abstract fun finishTrack(track: Track?)
    abstract fun disconnect()
}
