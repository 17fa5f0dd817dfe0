/*
 * Sends the service's state to the LBX server. Mutators collect device changes, removals, location
 * and name under the object's lock. post snapshots them into a Payload, runs the HTTP calls on a
 * single background thread, and reports the result through Delegate on the main thread. After each
 * successful non-final send, it schedules the next one a minute later. finishTrack sends a full
 * final payload and ends that cycle; disconnect stops everything.
 */
package unnamed

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import pl.draterel.store_logger.manager.StoreDataService
import pl.draterel.store_logger.manager.TrackingController
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The client of the LBX server at Prefs.lbxAddress ("host:port"), authorised by Prefs.lbxKey.
 *
 * Protocol (HTTP, JSON bodies, the key in the header "X-Lbx-Key"; a wrong key gets 401):
 * ```
 * POST /track   {"configId", "logVersion", "logId", "name", "full", "finished",
 *                "track": Track or null, "devices": [Measurement], "removed": [device id],
 *                "location": {"lat", "lng", "time"} or null}          → 200 {"time": epoch ms}
 * GET  /config  → 200 {"cars": [..], "routes": [..], "couriers": [..], "addresses": [AddressItem]}
 * ```
 * Every send carries the service's counters and what changed since the last one ("full": all
 * devices). While connected it sends once a minute; the configuration is kept by LbxConfig.
 */
class LbxConnection(
    private val context: Context,
    db: ReportDatabase,
    repository: DbRepository,
    private var track: Track?,
    private val delegate: Delegate,
    callbacks: TrackingController.TrackingCallbacks,
    private val settings: Prefs,
) : DataServerConnection() {
    /**
     * A single thread, so requests run one at a time in the order they were posted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Results, isSending changes, delegate calls and the periodic timer all run on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by device id, so a newer reading replaces the older one and insertion order is kept in
     * the payload.
     */
    private val devices = LinkedHashMap<Int, Measurement>()
    /**
     * Ids removed since the last payload. updateDevice takes an id out again if that device comes
     * back.
     */
    private val removed = LinkedHashSet<Int>()
    private var location: LbxLocation? = null
    private var name: String? = null
    private var connected = true
    /**
     * A periodic send is a partial one without a configuration fetch.
     */
    private val periodic = Runnable { send(false, false) }

    @Volatile
    override var isSending = false
        private set

    @Serializable
    class LbxLocation(val lat: Double, val lng: Double, val time: Long)

    @Serializable
    private class Payload(
        val configId: Int, val logVersion: Int, val logId: Int, val name: String?, val full: Boolean, val finished: Boolean,
        val track: Track?, val devices: List<Measurement>, val removed: List<Int>, val location: LbxLocation?,
    )

    @Serializable
    private class Answer(val time: Long)

    override fun send(first: Boolean, withConfig: Boolean) = post(first, withConfig, finished = false)

    private fun post(full: Boolean, withConfig: Boolean, finished: Boolean) {
        if (!connected) return
        /**
         * Cancels any pending periodic send, so at most one stays queued.
         */
        main.removeCallbacks(periodic)
        /**
         * The snapshot is taken under the same lock as the mutators. Removed ids go out once: they
         * are cleared here whether or not the request then succeeds.
         */
        val payload = synchronized(this) {
            Payload(
                StoreDataService.configId, StoreDataService.logVersion, StoreDataService.logId, name, full, finished,
                track, devices.values.toList(), removed.toList(), location,
            ).also { removed.clear() }
        }
        isSending = true
        executor.execute {
            val answer = try {
                // The configuration is fetched only after the track post succeeds. A non-200
                // answer, a timeout or a parse failure in either call lands in the catch, so
                // answer is null even if the track post itself went through.
                val time = Json.decodeFromString<Answer>(request("POST", "/track", Json.encodeToString(payload))).time
                if (withConfig) LbxConfig.save(context, request("GET", "/config", null))
                time
            } catch (e: Exception) {
                Log.error("[LbxConnection] ${e.message}")
                null
            }
            main.post {
                isSending = false
                if (answer != null) {
                    delegate.onLbxStatusChanged(true, answer)
                    if (finished) delegate.onServerEnded() else delegate.onSendCompleted()
                    // A disconnect during the request, or a final send, stops rescheduling. A
                    // failed send schedules nothing.
                    if (connected && !finished) main.postDelayed(periodic, PERIOD_MS)
                } else {
                    delegate.onLbxStatusChanged(false, System.currentTimeMillis())
                    delegate.onSendFailed()
                }
            }
        }
    }

    private fun request(method: String, path: String, body: String?): String {
        // Connect and read timeouts of 10 s each apply. Any status other than 200 throws, and the
        // connection is closed in finally on every path.
        val http = URL("http://${settings.lbxAddress}$path").openConnection() as HttpURLConnection
        try {
            http.requestMethod = method
            http.connectTimeout = TIMEOUT_MS
            http.readTimeout = TIMEOUT_MS
            http.setRequestProperty("X-Lbx-Key", settings.lbxKey)
            if (body != null) {
                http.doOutput = true
                http.setRequestProperty("Content-Type", "application/json")
                http.outputStream.use { it.write(body.toByteArray()) }
            }
            if (http.responseCode != 200) throw IllegalStateException("LBX answered ${http.responseCode} to $method $path")
            return http.inputStream.bufferedReader().use { it.readText() }
        } finally {
            http.disconnect()
        }
    }

    @Synchronized
    override fun updateDevice(device: Measurement) {
        devices[device.id] = device
        removed.remove(device.id)
    }

    @Synchronized
    override fun removeDevice(device: Measurement) {
        devices.remove(device.id)
        removed.add(device.id)
    }

    @Synchronized
    override fun updateLocation(location: Location?) {
        // A null location clears the last one, so the next payload sends null.
        this.location = location?.let { LbxLocation(it.latitude, it.longitude, it.time) }
    }

    @Synchronized
    override fun setName(name: String?) {
        this.name = name
    }

    /** The last send of a track: the server is told it ended. */
    override fun finishTrack(track: Track?) {
        this.track = track
        delegate.onServerStartEnding()
        post(full = true, withConfig = false, finished = true)
    }

    override fun disconnect() {
        connected = false
        main.removeCallbacks(periodic)
        // shutdown still lets an already queued request finish. Its result reaches the delegate,
        // but nothing is rescheduled because connected is false.
        executor.shutdown()
    }

    companion object {
        private const val TIMEOUT_MS = 10000
        private const val PERIOD_MS = 60000L
    }
}
