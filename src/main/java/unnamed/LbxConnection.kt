package unnamed

import android.content.Context
import android.location.Location
import pl.draterel.store_logger.manager.TrackingController

/** The client of the LBX server at Prefs.lbxAddress, authorised by Prefs.lbxKey. */
class LbxConnection(
    private val context: Context,
    private val db: ReportDatabase,
    private val repository: DbRepository,
    private var track: Track?,
    private val delegate: Delegate,
    private val callbacks: TrackingController.TrackingCallbacks,
    private val settings: Prefs,
) : DataServerConnection() {
    // TODO(#4): the LBX protocol.
    override val isSending = false

    override fun send(first: Boolean, withConfig: Boolean) {}
    override fun updateDevice(device: Measurement) {}
    override fun removeDevice(device: Measurement) {}
    override fun updateLocation(location: Location?) {}
    override fun setName(name: String?) {}
    override fun finishTrack(track: Track?) {}
    override fun disconnect() {}
}
