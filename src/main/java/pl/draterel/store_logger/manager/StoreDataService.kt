package pl.draterel.store_logger.manager

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.text.TextUtils
import android.util.SparseArray
import android.util.SparseIntArray
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import pl.draterel.store_logger.R
import pl.draterel.store_logger.activities.MainActivity
import unnamed.AlarmNotifier
import unnamed.AlarmType
import unnamed.Log
import unnamed.DataServerConnection
import unnamed.DbRepository
import unnamed.Measurement
import unnamed.TrackEvent
import unnamed.TrackAction
import unnamed.LbxConnection
import unnamed.ConfigData
import unnamed.isPlayServicesAvailable
import unnamed.PrefManager
import unnamed.ReportDatabase
import unnamed.ConnectionState
import unnamed.Prefs
import unnamed.StateListenerRegistry
import unnamed.StoreServiceListener
import unnamed.Device
import unnamed.Track
import unnamed.hasPermission
import unnamed.pendingIntentFlags
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.Dispatchers

/**
 * Hilt's generated base class Hilt_StoreDataService performs the field injection in its onCreate.
 * The service implements StoreServiceListener, DataServerConnection.Delegate and
 * TrackingController.TrackingCallbacks itself, so it hands this to TrackingController and
 * LbxConnection and receives their events through the overrides below.
 */
@AndroidEntryPoint(Service::class)
class StoreDataService : Hilt_StoreDataService(), StoreServiceListener,
    DataServerConnection.Delegate, TrackingController.TrackingCallbacks {

    // ─── Coroutine Scope ───
    private val job = SupervisorJob()
    /**
     * The SupervisorJob keeps one failing coroutine from cancelling the others launched here.
     * onDestroy cancels job, which cancels every pending database save and status post started
     * through this scope.
     */
    private val scope = CoroutineScope(
        Dispatchers.IO + job
    )

    /**
     * Remembers when the archive read for this device id began, so onDataArchiveEnded can store
     * and log it, and marks the mapped device's archive as not done. A null measurement still
     * triggers the status post and the "start" broadcast.
     */
    override fun onDataArchiveBegin(data: Measurement?) {
        if (data != null) {
            logStatus("onDataArchiveBegin ${data.id}")
            // append replaces a start time left over for the same id, so only the latest begin
            // counts.
            archiveStartTimes.append(data.id, System.currentTimeMillis())
            devices[data.id]?.apply { setArchiveDone(false) }
        }

        // Forced post (bluetoothUpdate true) so the changed archive flag reaches listeners without
        // the one-second throttle.
        launchTrackUpdate(true)
        broadcastArchiveEvent("start")
    }

    override fun onDataArchiveEnded(data: Measurement, isArchive: Boolean) {
        // When no begin was recorded for this id, the default is now, so the stored time is the
        // end time and the logged duration is 0 seconds.
        val start = archiveStartTimes.get(data.id, System.currentTimeMillis())

        // Stored in whole seconds, keyed by device id and the current report id, or 0 when there
        // is no track. Example: a start of 12_345_678 ms is stored as 12_345.
        prefManager.setArchiveTime(
            data.id,
            currentTrack?.reportId ?: 0,
            (start / 1000).toInt()
        )
        // Example: a start at 12_000 ms and an end at 57_500 ms give 45_500 ms, which the integer
        // division logs as 45sec.
        val duration = System.currentTimeMillis() - start
        logStatus("onDataArchiveEnded ${data.id} after ${duration / 1000}sec. --> Archive = ${data.isArchive}")

        // Only devices already in the in-memory map move the counters. For each such device,
        // oldLogId and logVersion go up by one, and then the config id of the reports looked up by
        // device name is incremented.
        devices[data.id]?.let { device ->
            incrementOldLogId()
            incrementLogVersion()

            // The numbers looked up per device type are: type 0 → 1; type 1 → 1 and 3; type 2 → 5
            // and 6; type 3 → 1, 3, 5, 6, 4, 7 and 8. Any other type increments no report config
            // id, but still gets the counters above and the archive-done flag.
            when (device.type) {
                0 -> {
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            1
                        )
                    )
                }

                1 -> {
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            1
                        )
                    )
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            3
                        )
                    )
                }

                2 -> {
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            5
                        )
                    )
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            6
                        )
                    )
                }

                3 -> {
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            1
                        )
                    )
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            3
                        )
                    )
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            5
                        )
                    )
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            6
                        )
                    )
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            4
                        )
                    )
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            7
                        )
                    )
                    dataDBHelper.incrementConfigId(
                        dataDBHelper.findReportId(
                            device.name,
                            8
                        )
                    )
                }
            }

            // Set only after all the counter updates; onDataArchiveBegin sets it back to false for
            // the next read.
            device.setArchiveDone(true)
        }

        launchTrackUpdate(true)

        // The "end" broadcast goes out only when Device.hasMoreArchive reports nothing further for
        // this measurement. Until then, each completed part only refreshes the status.
        if (!Device.hasMoreArchive(data)) {
            broadcastArchiveEvent("end")
        }
    }

    /**
     * The error type travels in the "value" extra of "event-archive"; "count" stays 0.
     */
    override fun onDataArchiveError(errorType: Int) {
        broadcastArchiveEvent("error", errorType)
    }

    /**
     * typePosition goes into "value" and percent into "count", following broadcastArchiveEvent's
     * parameter order.
     */
    override fun onDataArchiveProgressChanged(typePosition: Int, percent: Int) {
        broadcastArchiveEvent("progress", typePosition, percent)
    }

    // ─── Binder ───
    private val binder: IBinder = LocalBinder()

    /**
     * Every bind gets the same LocalBinder. That class holds no reference to the service, so
     * binding only keeps the service alive and exposes no methods.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    // ─── Sent Type Tracking ───
    private val typeZeroSent = SparseIntArray()
    /**
     * Each of these tables maps a device id to 1 once that alarm type has been shown for it.
     * updateDeviceFlags therefore shows each type once per device until the condition clears and
     * the entry is deleted. stopRegistration empties them all.
     */
    private val typeFiveSent = SparseIntArray()
    private val typeSixSent = SparseIntArray()
    private val typeOneSent = SparseIntArray()
    private val typeSevenSent = SparseIntArray()
    private val typeEightSent = SparseIntArray()
    private val typeEightBSent = SparseIntArray()
    private val typeThreeSent = SparseIntArray()
    /**
     * Same scheme for the timeout alarm (type 4). It is set by onDeviceTimeout or by a reading
     * with alarm 4A/4B, and deleted when a later normal reading arrives.
     */
    private val timeoutSent = SparseIntArray()

    // ─── Handlers ───
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * All four handlers post to the main looper, so their runnables run on the main thread
     * alongside the map updates. Separate handlers let removeCallbacksAndMessages(null) cancel one
     * kind of work (alarm repeat, delayed alarm activation, device timeouts) without touching the
     * others.
     */
    private val watchdogHandler = Handler(Looper.getMainLooper())
    private val alarmHandler = Handler(Looper.getMainLooper())
    private val cleanupHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the latest pending timeout runnable per device id, so the next reading can cancel it
     * before posting a new one.
     */
    private val timeoutRunnables = HashMap<Int, Runnable>(30)
    /**
     * Archive start time in milliseconds, per device id.
     */
    private val archiveStartTimes = SparseArray<Long>()

    // ─── Core State Fields ───
    private var devices = LinkedHashMap<Int, Measurement>()

    /**
     * Hilt fills these lateinit fields during super.onCreate(); reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var prefManager: PrefManager

    @Inject
    lateinit var dataDBHelper: ReportDatabase

    @Inject
    lateinit var settingManager: Prefs

    @Inject
    lateinit var dbRepository: DbRepository
    /**
     * Set only on the legacy path, by initLocationManager, before requestLocationUpdatesLegacy
     * registers for updates.
     */
    private var locationManager: LocationManager? = null
    var locationListener: LocationListener? = null
    /**
     * The last accepted location (accuracy within 120 m) that handleLocation forwards to the
     * server. Every start or stop of a location source nulls it.
     */
    private var lastLocation: Location? = null

    // ─── Controllers ───
    private var trackingController: TrackingController? = null
    /**
     * Null when no LBX address or key is configured, and after onDisconnected, onSendFailed or
     * stopRegistration. initServer creates one only while this is null.
     */
    var serverConnection: DataServerConnection? = null

    // ─── Connection Status ───
    private var registered = false
    /**
     * Updated by onLbxStatusChanged and cleared by onDisconnected; copied into every status post
     * and lbx_status broadcast.
     */
    private var lbxConnected = false
    private var lbxTimestamp: Long = 0

    // ─── Communication ───
    var statusSender: AlarmNotifier? = null

    // ─── Power Management ───
    var wakeLock: PowerManager.WakeLock? = null

    // ─── Configuration ───
    private var alarmActive = false
    private var routeName: String? = null
    private var courierName: String? = null
    private var carName: String? = null
    private var trackStartTime: Long = 0
    /**
     * True when the "start" command's timestamp lies more than 60 s in the past. startRegistration
     * copies it into the track's lateStart.
     */
    private var trackStartStale = false

    // ─── Track ───
    private var currentTrack: Track? = null
    /**
     * Set when a "sendToLBX" command had to create the connection itself. onSendCompleted then
     * disconnects it again unless a registration is running.
     */
    private var sendToLbx = false

    // ─── Location Providers ───
    private var lastGpsLocation: Location? = null
    private var fusedClient: FusedLocationProviderClient? = null
    private var fusedCallback: LocationCallback? = null
    /**
     * True once startFusedLocation has run. clearGpsTimestamp checks it so that
     * removeLocationUpdates is called only on the fused path.
     */
    private var fusedActive = false

    // ─── Internal Flags ───
    private var lastDistanceLocation: Location? = null
    /**
     * Action string of the last "sendToLBX" command. It is echoed in the "event-lbx" result
     * broadcast and cleared afterwards.
     */
    private var pendingAction: String? = null
    /**
     * These flags record counter changes requested while a send is in progress. onSendCompleted
     * applies one increment per set flag, however many requests came in: three "configId" commands
     * during a send still add one.
     */
    private var configUpdatePending = false
    private var logVersionPending = false
    private var logIdPending = false
    /**
     * Lets onDataReceived write the device snapshot at most once every 15 s.
     */
    private var lastDevicesSave: Long = 0
    /**
     * Time of the last status post, used by launchTrackUpdate's one-second throttle.
     */
    private var lastTrackUpdateTime: Long = 0

    // ─── BLE State Receiver ───
    private val bluetoothReceiver = object : BroadcastReceiver() {
        // Stops scanning as the adapter turns off and restarts it once the adapter is on, but only
        // while a registration is running. The other two states are only logged.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing EXTRA_STATE yields BluetoothAdapter.ERROR, which matches no branch
                    // and does nothing.
                    when (
                        intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR
                        )
                    ) {
                        BluetoothAdapter.STATE_OFF -> {
                            logStatus("BluetoothAdapter.STATE_OFF ")
                        }

                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            logStatus("BluetoothAdapter.STATE_TURNING_OFF ")
                            if (registered) {
                                trackingController?.stopScan()
                            }
                        }

                        BluetoothAdapter.STATE_ON -> {
                            logStatus("BluetoothAdapter.STATE_ON ")
                            if (registered) {
                                trackingController?.startScan()
                            }
                        }

                        BluetoothAdapter.STATE_TURNING_ON -> {
                            logStatus("BluetoothAdapter.STATE_TURNING_ON ")
                        }
                    }
                }
            }
        }
    }

    // ─── Service Lifecycle ───

    override fun onCreate() {
        // Must stay first: the generated base class injects the @Inject fields here, and
        // resumeUnfinishedTrack below already uses them.
        super.onCreate()
        logStatus("onCreate")

        // Restores the counters from the "configIds" file. An absent key keeps the companion's
        // current value as default, which is logVersion 1 and 0 for the others on a first run.
        val preferences = getConfigPrefs()
        logVersion = preferences.getInt("logVersion", logVersion)
        configId = preferences.getInt("configId", configId)
        logId = preferences.getInt("logId", logId)
        oldLogId = preferences.getInt("oldLogId", oldLogId)
        reportId = preferences.getInt("reportId", reportId)

        // The receiver stays registered for the service's whole lifetime and is unregistered in
        // onDestroy.
        registerReceiver(
            bluetoothReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )

        // Together with the restart request in onDestroy, this puts a track that was still
        // registering back into registration whenever the service is created again.
        resumeUnfinishedTrack()
    }

    /**
     * Every path returns START_STICKY, so the system may recreate the service and deliver a null
     * intent. The first check turns such an intent, or one without a "command" extra, into a
     * no-op.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        if (intent == null || !intent.hasExtra("command")) {
            return START_STICKY
        }

        when (intent.getStringExtra("command")) {
            "start" -> {
                carName = intent.getStringExtra("car")
                routeName = intent.getStringExtra("route")
                courierName = intent.getStringExtra("courier")

                val startTime = intent.getLongExtra("timestampStart", 0)
                trackStartTime = startTime
                // Example: a start 90 s ago gives a difference of 90_000 ms, more than 60_000, so
                // the start is stale. A missing extra gives 0, which always counts as stale.
                trackStartStale = startTime < System.currentTimeMillis() - 60000

                // Before a new track opens, each track returned by getFinishedTracks gets its end
                // set to the current time in seconds.
                val orphans = dataDBHelper.getFinishedTracks()
                for (orphan in orphans) {
                    dataDBHelper.updateTrackEnd(orphan.reportId, (System.currentTimeMillis() / 1000).toInt())
                }

                // startRegistration returns at once when already registered. A second "start" then
                // only ends the listed tracks and overwrites the car, route and courier names and
                // the start time.
                startRegistration()
            }

            "stop" -> {
                // closeTrack must run first: it needs serverConnection for finishTrack, and
                // stopRegistration disconnects and nulls that connection.
                closeTrack()
                stopRegistration()
            }
            "alarm-off" -> cancelAlarm()
            "block" -> {
                // A missing or non-positive id is ignored. A blocked device leaves the map and
                // storage, both counters move, the server is pushed, and the status is re-posted
                // with recording flags recomputed.
                val deviceId = intent.getIntExtra("deviceId", 0)
                if (deviceId > 0) {
                    blockDevice(deviceId)
                    incrementConfigId()
                    incrementLogVersion()
                    sendPendingUpdates()
                    launchTrackUpdate(true, true)
                }
            }

            "restore" -> {
                val deviceId = intent.getIntExtra("deviceId", 0)
                if (deviceId > 0) {
                    // Unlike "block", this path does not post a status update; the controller
                    // alone decides what restoring means.
                    restoreDevice(deviceId)
                    incrementConfigId()
                    incrementLogVersion()
                    sendPendingUpdates()
                }
            }

            "new-config" -> {
                // The "config" extra must be present and hold valid ConfigData JSON. A missing
                // extra throws at !!, decodeFromString throws on malformed text, and neither is
                // caught here.
                val json = intent.getStringExtra("config")
                val config = Json.decodeFromString<ConfigData>(json!!)
                applyConfig(config)
            }

            "sendToLBX" -> {
                // With a connection open, the config id is bumped and a send starts right away.
                // Otherwise a connection is built from the last stored track. If initServer
                // creates none because the address or key is empty, "event-lbx" reports error "1"
                // at once.
                pendingAction = intent.getStringExtra("action")
                val lbxServer = serverConnection
                if (lbxServer != null) {
                    incrementConfigId()
                    lbxServer.send(false, true)
                } else {
                    sendToLbx = true
                    initServer(dataDBHelper.getLastTrack())
                    if (serverConnection != null) {
                        incrementConfigId()
                        serverConnection?.send(true, true)
                    } else {
                        val errorIntent = Intent("event-lbx").apply {
                            putExtra("action", pendingAction)
                            putExtra("error", "1")
                        }
                        LocalBroadcastManager.getInstance(applicationContext)
                            .sendBroadcast(errorIntent)
                    }
                }
            }

            "configId" -> {
                // While a send runs, the counter commands only set flags for onSendCompleted;
                // otherwise they increment immediately.
                if (serverConnection?.isSending == true) {
                    configUpdatePending = true
                } else {
                    incrementConfigId()
                }
            }

            "logVersion" -> {
                if (serverConnection?.isSending == true) {
                    logVersionPending = true
                } else {
                    incrementLogVersion()
                }
            }

            "configIdLogVersion" -> {
                if (serverConnection?.isSending == true) {
                    configUpdatePending = true
                    logVersionPending = true
                } else {
                    incrementConfigId()
                    incrementLogVersion()
                }
            }

            "logId" -> {
                if (serverConnection?.isSending == true) {
                    logIdPending = true
                } else {
                    incrementLogId()
                }
            }

            "getStatus" -> {
                // Always forced past the throttle. Recording flags are recomputed only for the
                // "STATUS_CHECK_RECORDING_STATUS" action.
                launchTrackUpdate(
                    true,
                    intent.getStringExtra("action") == "STATUS_CHECK_RECORDING_STATUS"
                )
            }

            "name" -> {
                // The name reaches the server only when a connection exists, but the config id is
                // bumped either way.
                val name = intent.getStringExtra("name")
                serverConnection?.setName(name)
                incrementConfigId()
            }

            "getArchiveData" -> {
                if (trackingController != null) {
                    logStatus("getArchiveData -> manually")
                    val deviceAddress = intent.getStringExtra("deviceAddress")
                    val clear = intent.getBooleanExtra("clear", false)

                    // A missing or zero "timestampStart" falls back to the current track's start,
                    // and to 0 when there is no track. A missing device address is passed on as an
                    // empty string.
                    var timestampStart = intent.getIntExtra("timestampStart", 0)
                    if (timestampStart == 0) {
                        timestampStart = currentTrack?.timestampStart ?: 0
                    }

                    trackingController?.readArchive(
                        deviceAddress ?: "",
                        clear,
                        timestampStart,
                        false
                    )
                } else {
                    // With no controller, meaning no registration, the UI gets an "error" archive
                    // event with value 0.
                    broadcastArchiveEvent("error")
                }
            }

            "ble-password" -> {
                val address = intent.getStringExtra("address")
                val password = intent.getStringExtra("password")
                // Both password commands are dropped silently when no controller exists; null
                // extras are passed on unchanged.
                trackingController?.setPassword(address, password)
            }

            "ble-password-change" -> {
                val address = intent.getStringExtra("address")
                val newPassword = intent.getStringExtra("password")
                trackingController?.changePassword(address, newPassword)
            }
        }

        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()

        logStatus("onDestroy ${registered}")
        // Once the job is cancelled, every later launch in this scope is cancelled before it
        // starts. That includes the launchTrackUpdate call at the end of stopRegistration, so its
        // body never runs.
        job.cancel()

        // Captured before stopRegistration sets registered to false, because that value decides
        // whether the service asks to be restarted.
        val wasRegistered = registered

        dbRepository.close()
        saveServicePrefs()
        stopRegistration()
        unregisterReceiver(bluetoothReceiver)

        // A service destroyed during registration restarts itself as a foreground service. The new
        // instance's onCreate resumes the track through resumeUnfinishedTrack.
        if (wasRegistered) {
            startForegroundService(
                Intent(
                    applicationContext,
                    StoreDataService::class.java
                )
            )
        }
    }

    // ─── Registration Control ───

    fun startRegistration(track: Track? = null) {
        // Without a track, prefManager is reset and a new track row is inserted with the start
        // time in seconds. With a track (the resume path), that track is reused.
        logStatus("startRegistration")

        if (registered) return
        // Each registration that actually starts bumps configId once; the early return above skips
        // it.
        incrementConfigId()

        currentTrack = if (track == null) {
            prefManager.reset()
            dataDBHelper.insertTrack(
                carName, routeName, courierName,
                (trackStartTime / 1000).toInt()
            )
        } else {
            track
        }
        // On the resume path, trackStartStale still holds whatever the last "start" command set,
        // or false in a fresh process.
        currentTrack?.lateStart = trackStartStale

        statusSender = AlarmNotifier(this, settingManager)

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Acquired without a timeout; the lock stays held until stopRegistration releases it.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "DataService:WakeLock"
        )
        wakeLock?.acquire()

        startForegroundNotification()

        // A fresh controller is created for each registration, and stopRegistration stops its scan
        // and drops it.
        trackingController = TrackingController(
            this, settingManager, dataDBHelper, dbRepository,
            30, currentTrack, this, this
        )
        trackingController?.startScan()

        // Devices are reloaded only on resume, and only after the controller exists, because
        // loadDevicesFromPrefs also registers each id in the controller's getDeviceIds map.
        if (track != null) {
            loadDevicesFromPrefs()
        }

        // Runs after the reload so that initServer can push every known device to the new
        // connection.
        initServer(currentTrack)
        registered = true
        // registered is already true here, so the first status post reports the registration as
        // active.
        launchTrackUpdate(true)

        // Uses the fused provider when Play services are available, otherwise the platform
        // LocationManager. stopRegistration makes the same check to pick which source to stop.
        if (isPlayServicesAvailable(this)) {
            startFusedLocation()
        } else {
            requestLocationUpdatesLegacy()
        }

        saveServicePrefs()
    }

    /**
     * Undoes startRegistration and also forgets all per-device state, including the persisted
     * device snapshot.
     */
    fun stopRegistration() {
        logStatus("stopRegistration")

        ReportDatabase.lastTimestamps.clear()

        registered = false
        cancelNotification()
        saveServicePrefs()
        devices.clear()
        // Because "devicesLastData" is removed here, a track resumed after this call starts with
        // an empty device map.
        clearDevicesPrefs()
        statusSender?.release()
        statusSender = null
        wakeLock?.release()
        wakeLock = null
        trackingController?.stopScan()
        trackingController = null
        serverConnection?.disconnect()
        serverConnection = null

        if (isPlayServicesAvailable(this)) {
            clearGpsTimestamp()
        } else {
            stopGpsUpdates()
        }

        typeZeroSent.clear()
        typeFiveSent.clear()
        typeSixSent.clear()
        typeOneSent.clear()
        typeSevenSent.clear()
        typeEightSent.clear()
        typeEightBSent.clear()
        typeThreeSent.clear()
        timeoutSent.clear()
        alarmActive = false

        // Cancels pending device timeouts, alarm repeats and delayed alarm activations, so none of
        // them fires after registration ends.
        timeoutHandler.removeCallbacksAndMessages(null)
        cleanupHandler.removeCallbacksAndMessages(null)
        watchdogHandler.removeCallbacksAndMessages(null)
        alarmHandler.removeCallbacksAndMessages(null)

        // This final post reports active false to listeners, unless the scope was already
        // cancelled by onDestroy.
        launchTrackUpdate(true)
    }

    // ─── Device Management ───

    fun blockDevice(deviceId: Int) {
        // The stored row is read before anything is removed. The database and settings removal
        // happen even when the device is not in the map.
        val storedDevice = dataDBHelper.getDeviceById(deviceId)
        val device = devices[deviceId]
        devices.remove(deviceId)

        // Saved at once, so a resumed track does not reload the blocked device.
        saveDevicesToPrefs()

        // The server and the controller are told only when the device was in the map, because both
        // calls need the Measurement object.
        if (device != null) {
            serverConnection?.removeDevice(device)
        }
        if (device != null) {
            trackingController?.removeDevice(device)
        }

        dataDBHelper.removeDevice(storedDevice)

        launchTrackUpdate(true)

        settingManager.removeDevice(deviceId)
    }

    /**
     * Only delegates; the "restore" command does the counter bumps and the server send.
     */
    fun restoreDevice(deviceId: Int) {
        trackingController?.restoreDevice(deviceId)
    }

    /**
     * A null config skips the controller, but listeners still get a forced post with recording
     * flags recomputed.
     */
    fun applyConfig(config: ConfigData?) {
        if (config != null) {
            trackingController?.applyConfig(config)
        }
        launchTrackUpdate(true, true)
    }

    /**
     * An empty map is first refilled from the saved snapshot. The controller decides only for a
     * device found in the map.
     */
    fun isDeviceAllowed(deviceId: Int): Boolean {
        if (devices.isEmpty()) {
            loadDevicesFromPrefs()
        }
        val controller = trackingController
        if (controller != null) {
            val device = devices[deviceId]
            if (device != null) {
                return controller.isDeviceActive(
                    device, device.address
                )
            }
        }
        // No controller or an unknown id counts as allowed.
        return true
    }

    /**
     * In recording mode 1, the repository decides per device for the current track, and
     * currentTrack must then be non-null or the !! throws. Every other mode records all devices.
     */
    fun shouldRecordDevice(deviceId: Int): Boolean {
        if (settingManager.recordingMode == 1) {
            return dbRepository.isDeviceRecorded(
                currentTrack!!.reportId, deviceId
            )
        }
        return true
    }

    // ─── Data Processing ───

    private fun saveData(data: Measurement, attempt: Int) {
        // Measurements already marked as saved are skipped. Saving the measurement and updating
        // the track's GPS end time and distance commit together, because endTransaction without
        // setTransactionSuccessful rolls back both.
        if (data.isSaved()) return

        dataDBHelper.writableDatabase?.beginTransaction()
        var failed = false
        try {
            if (data.hasMeasurement()) {
                dataDBHelper.saveMeasurements(data)
            }
            if (currentTrack != null) {
                dataDBHelper.updateTrackGps(
                    currentTrack!!.reportId,
                    (System.currentTimeMillis() / 1000).toInt(),
                    currentTrack!!.gpsDistance
                )
            }
            dataDBHelper.writableDatabase?.setTransactionSuccessful()
        } catch (ex: Exception) {
            Log.info("[ADD] ERROR ADD TO DATABASE")
            Log.info(ex.message + " ")
            failed = true
        } finally {
            dataDBHelper.writableDatabase?.endTransaction()
        }

        // retry a few times when the database is busy
        if (failed && attempt < 5) {
            // attempt runs from 0 to 5, so there are at most six tries, 10 ms apart. After the
            // sixth failure the data is dropped and only the log lines remain.
            Log.debug("[ADD] data try again")
            try {
                Thread.sleep(10L)
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
            }
            saveData(data, attempt + 1)
        }
    }

    /**
     * Archive readings never write device rows. The device row and its link to the current track
     * are saved in one transaction, with the same six-try retry as saveData.
     */
    private fun saveDevice(data: Measurement, attempt: Int) {
        if (data.isArchive) return

        val entity = Device()
        entity.deviceId = data.id
        entity.deviceType = data.type
        entity.name = data.name
        // Reads indices 0 to 2, so minTemp and maxTemp need at least three entries; otherwise an
        // exception escapes, because these reads sit outside the try.
        entity.alarmTemperatureLow1 = data.minTemp[0]
        entity.alarmTemperatureHigh1 = data.maxTemp[0]
        entity.alarmTemperatureLow2 = data.minTemp[1]
        entity.alarmTemperatureHigh2 = data.maxTemp[1]
        entity.alarmTemperatureLow3 = data.minTemp[2]
        entity.alarmTemperatureHigh3 = data.maxTemp[2]
        entity.alarmHumidityLow = data.minHumidity
        entity.alarmHumidityHigh = data.maxHumidity
        entity.alarmPressureLow = data.alarmPressureLow
        entity.alarmPressureHigh = data.alarmPressureHigh
        entity.alarmBin1Time = data.alarmBin1Time
        entity.alarmBin2Time = data.alarmBin2Time
        entity.typeName = data.deviceName
        entity.inputTypes = data.inputTypes()

        dataDBHelper.writableDatabase.beginTransaction()
        var failed = false
        try {
            dataDBHelper.saveDevice(entity)
            if (currentTrack != null) {
                dataDBHelper.saveTrackDevice(currentTrack!!.reportId, entity)
            }
            dataDBHelper.writableDatabase.setTransactionSuccessful()
        } catch (ex: Exception) {
            Log.info("[ERROR] DATABASE")
            Log.info(ex.message + " ")
            failed = true
        } finally {
            dataDBHelper.writableDatabase.endTransaction()
        }

        // retry a few times when the database is busy
        if (failed && attempt < 5) {
            Log.debug("[ADD] device try again")
            try {
                Thread.sleep(10L)
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
            }
            saveDevice(data, attempt + 1)
        }
    }

    /**
     * Stores archive measurements off the main thread. It writes no device row and leaves the
     * in-memory map alone.
     */
    override fun onDataArchiveReceived(data: Measurement) {
        scope.launch {
            withContext(Dispatchers.IO) {
                saveData(data, 0)
            }
        }
    }

    /**
     * Handles one reading. The database work is launched on IO. For live readings it then updates
     * the server, counters, alarms, timeout timer and device map on the caller's thread.
     */
    override fun onDataReceived(device: Measurement) {
        try {
            val isExistingDevice = devices[device.id] != null

            // Example: with 30 ids in the map, a reading from a 31st new id is dropped entirely,
            // including its database save, while readings from known ids pass.
            if (devices.size == 30 && !isExistingDevice) {
                logStatus("${device.id} MAX DEVICES")
                return
            }

            scope.launch {
                withContext(Dispatchers.IO) {
                    // In recording mode 0, a device's first reading in a track adds one PICKUP
                    // event stamped with the track's start, not with the reading time.
                    if (settingManager.recordingMode == 0) {
                        val track = currentTrack
                        if (track != null) {
                            if (dbRepository.getEvent(
                                    track.reportId,
                                    device.id,
                                    TrackAction.PICKUP
                                ) == null
                            ) {
                                dbRepository.addPickup(
                                    TrackEvent(
                                        track.reportId,
                                        device.id,
                                        TrackAction.PICKUP,
                                        "",
                                        track.timestampStart
                                    )
                                )
                            }
                        }
                    }

                    saveDevice(device, 0)

                    // Measurement rows are skipped when the reading has alarm type 4A or is marked
                    // as ignored; the device row is still saved.
                    if (!device.hasAlarmType4A() && !device.isDataIgnored()) {
                        saveData(device, 0)
                    }
                }
            }

            // Archive readings stop here, after the save was launched. They only borrow a missing
            // name from the mapped device and do not touch the map, alarms or timers.
            if (device.isArchive) {
                if (device.name.isEmpty()) {
                    val existing = devices[device.id]
                    if (existing != null) {
                        device.name = existing.name
                    }
                }
                return
            }

            notifyDeviceUpdate(device)

            // A device that was not in the map triggers an immediate server send.
            if (!isExistingDevice) {
                sendPendingUpdates()
            }

            // The map has not changed since isExistingDevice was computed, so this holds exactly
            // for new devices, which also move configId and logVersion.
            if (devices[device.id] == null) {
                incrementConfigId()
                incrementLogVersion()
            }

            val existingDevice = devices[device.id]
            val hasAlarmOrTimeout =
                device.hasAlarmType4A() || device.hasAlarmType4B()

            // A known device reporting again without timeout alarms hides the type 4 alarm and
            // clears timeoutSent, so a later silence can raise the timeout alarm anew.
            if (existingDevice != null && !existingDevice.isTimeoutIgnored() && !hasAlarmOrTimeout) {
                statusSender!!.hideAlarm(device, settingManager.alarmMode, 4, 0)
                timeoutSent.delete(device.id)
            }

            devices[device.id] = device

            val now = System.currentTimeMillis()
            // Example: with the last save at 100 s, readings at 110 s and 116 s save only at 116
            // s. The initial value 0 makes the first reading save.
            if (System.currentTimeMillis() - lastDevicesSave > 15000) {
                lastDevicesSave = now
                saveDevicesToPrefs()
            }

            device.setTimedOut(false)

            // Drops the timer from the previous reading, so only the newest one can fire.
            val existingRunnable = timeoutRunnables[device.id]
            if (existingRunnable != null) {
                timeoutHandler.removeCallbacks(existingRunnable)
            }

            if (device.hasMeasurement()) {
                updateDeviceFlags(device)

                // A reading that itself carries alarm 4A or 4B raises the type 4 alarm once,
                // unless a timeout alarm is already marked for this device.
                val timeoutCode = timeoutSent.get(device.id)
                if ((device.hasAlarmType4A() || device.hasAlarmType4B()) && timeoutCode == 0) {
                    timeoutSent.append(device.id, 1)
                    val activated = statusSender!!.isAlarmEnabled(4)
                    statusSender!!.showAlarm(device, settingManager.alarmMode, 4, 0)
                    // alarmActive is only ever switched on here, and only when alarm type 4 is
                    // enabled; it is never switched off by this path.
                    if (!alarmActive) {
                        alarmActive = activated
                    }
                    updateAlarm()
                }
            }

            if (device.isTimeoutEnabled()) {
                val runnable = Runnable { onDeviceTimeout(device) }
                // The timer fires 120 s after the device's own delay. Example: a delay of 60_000
                // ms posts at 180_000 ms. Every reading reposts it, so it fires only after that
                // much silence.
                val timeoutMs = device.getTimeoutDelay() + 120000
                timeoutHandler.postDelayed(runnable, timeoutMs.toLong())
                timeoutRunnables[device.id] = runnable
            }

            if (device.name.isEmpty() && existingDevice != null) {
                device.name = existingDevice.name
            }

            // Not forced, so readings arriving less than one second apart produce at most one
            // status post.
            launchTrackUpdate(false)
        } catch (ex: Exception) {
            ex.printStackTrace()
            logStatus(ex.localizedMessage ?: "null")
        }
    }

    /**
     * Acts on the current map entry, not on the reading captured when the timer was posted. A
     * device blocked in the meantime is no longer in the map and is skipped.
     */
    private fun onDeviceTimeout(device: Measurement) {
        val deviceId = device.id
        logStatus("[TIMEOUT] device " + device.address)
        val current = devices[deviceId]
        // isDeviceAllowed lets the controller veto timeout alarms for inactive devices.
        if (current != null && isDeviceAllowed(current.id)) {
            current.setTimedOut(true)
            statusSender?.showAlarm(current, settingManager.alarmMode, 4, 0)
            timeoutSent.append(device.id, 1)
            val activated = statusSender?.isAlarmEnabled(4) ?: false
            if (!alarmActive) {
                alarmActive = activated
            }
            updateAlarm()
            sendPendingUpdates()
            launchTrackUpdate(true)
        }
    }

    /**
     * Compares the flags in this reading with the per-type tables. It shows each newly raised type
     * once and hides types that have ended. Note that 8A and 8B both map to alarm type 8.
     */
    private fun updateDeviceFlags(device: Measurement) {
        val sentTypes = ArrayList<Int>()
        var sentCount = 0

        // Track newly-set flags and send status
        if (typeZeroSent.get(device.id, 0) == 0 && device.hasAlarmType0()) {
            typeZeroSent.append(device.id, 1)
            statusSender?.showAlarm(
                device, settingManager.alarmMode,
                0, 0
            )
            sentTypes.add(0)
            sentCount++
        }
        if (typeFiveSent.get(device.id, 0) == 0 && device.hasAlarmType5()) {
            typeFiveSent.append(device.id, 1)
            statusSender?.showAlarm(
                device, settingManager.alarmMode,
                5, 0
            )
            sentTypes.add(5)
            sentCount++
        }
        if (typeSixSent.get(device.id, 0) == 0 && device.hasAlarmType6()) {
            typeSixSent.append(device.id, 1)
            statusSender?.showAlarm(
                device, settingManager.alarmMode,
                6, 0
            )
            sentTypes.add(6)
            sentCount++
        }
        if (typeOneSent.get(device.id, 0) == 0 && device.hasAlarmType1()) {
            typeOneSent.append(device.id, 1)
            statusSender?.showAlarm(
                device, settingManager.alarmMode,
                1, 0
            )
            sentTypes.add(1)
            sentCount++
        }
        if (typeSevenSent.get(device.id, 0) == 0 && device.hasAlarmType7()) {
            typeSevenSent.append(device.id, 1)
            statusSender?.showAlarm(
                device, settingManager.alarmMode,
                7, 0
            )
            sentTypes.add(7)
            sentCount++
        }
        if (typeEightSent.get(device.id, 0) == 0 && device.hasAlarmType8A()) {
            typeEightSent.append(device.id, 1)
            statusSender?.showAlarm(
                device, settingManager.alarmMode,
                8, 0
            )
            sentTypes.add(8)
            sentCount++
        }
        if (typeEightBSent.get(device.id, 0) == 0 && device.hasAlarmType8B()) {
            typeEightBSent.append(device.id, 1)
            statusSender?.showAlarm(
                device, settingManager.alarmMode,
                8, 0
            )
            sentTypes.add(8)
            sentCount++
        }
        if (typeThreeSent.get(device.id, 0) == 0 && device.hasAlarmType3()) {
            typeThreeSent.append(device.id, 1)
            statusSender?.showAlarm(
                device, settingManager.alarmMode,
                3, 0
            )
            sentTypes.add(3)
            sentCount++
        }

        // Clear flags when no longer applicable and notify
        var clearCount = 0

        // Types 0, 5 and 6 clear only together. Example: type 5 still active with type 0 gone
        // keeps typeZeroSent set, so type 0 is not shown again until all three are absent. Once
        // that holds, hideAlarm for type 0 runs on every reading, even when nothing was shown.
        if (!device.hasAlarmType0() && !device.hasAlarmType5() && !device.hasAlarmType6()) {
            if (typeZeroSent.get(device.id, 0) != 0) {
                typeZeroSent.delete(device.id)
                clearCount++
            }
            if (typeFiveSent.get(device.id, 0) != 0) {
                typeFiveSent.delete(device.id)
                clearCount++
            }
            if (typeSixSent.get(device.id, 0) != 0) {
                typeSixSent.delete(device.id)
                clearCount++
            }
            statusSender?.hideAlarm(
                device, settingManager.alarmMode,
                0, 0
            )
        }

        val oneValue = typeOneSent.get(device.id, 0)
        if (!device.hasAlarmType1() && oneValue != 0) {
            typeOneSent.delete(device.id)
            statusSender?.hideAlarm(device, settingManager.alarmMode, 1, 0)
            clearCount++
        }
        val sevenValue = typeSevenSent.get(device.id, 0)
        if (!device.hasAlarmType7() && sevenValue != 0) {
            typeSevenSent.delete(device.id)
            statusSender?.hideAlarm(device, settingManager.alarmMode, 7, 0)
            clearCount++
        }
        val eightValue = typeEightSent.get(device.id, 0)
        if (!device.hasAlarmType8A() && eightValue != 0) {
            typeEightSent.delete(device.id)
            statusSender?.hideAlarm(device, settingManager.alarmMode, 8, 0)
            clearCount++
        }
        val eightBValue = typeEightBSent.get(device.id, 0)
        if (!device.hasAlarmType8B() && eightBValue != 0) {
            typeEightBSent.delete(device.id)
            statusSender?.hideAlarm(device, settingManager.alarmMode, 8, 0)
            clearCount++
        }
        val threeValue = typeThreeSent.get(device.id, 0)
        if (!device.hasAlarmType3() && threeValue != 0) {
            typeThreeSent.delete(device.id)
            statusSender?.hideAlarm(device, settingManager.alarmMode, 3, 0)
            clearCount++
        }

        // sentTypes holds only types shown in this call. Example: type 1 ends while an earlier
        // type 7 stands, so sentTypes is empty and addSentTypeAlarm switches the alarm off.
        if (sentCount > 0 || clearCount > 0) {
            sendPendingUpdates()
            addSentTypeAlarm(sentTypes)
        }
    }

    /**
     * Walks alarm types 0 to 8. The first enabled type found in the list schedules a delayed
     * activation; if none matches, the alarm is turned off and any pending activation is
     * cancelled.
     */
    private fun addSentTypeAlarm(types: ArrayList<Int>) {
        var i = 0
        while (i < 9) {
            val alarmObj = AlarmType(this, i)
            if (alarmObj.enabled && types.contains(alarmObj.type)) {
                // The delay is given in minutes. Example: a delay of 3 posts the activation after
                // 180_000 ms.
                val timeoutMs = AlarmNotifier.getAlarmDelay(applicationContext) * 60000
                alarmHandler.postDelayed({
                    alarmActive = true
                    updateAlarm()
                    launchTrackUpdate(true)
                }, timeoutMs.toLong())
                // Returns after the first match, so one activation is posted per call. Activations
                // posted by earlier calls stay queued.
                return
            }
            i++
        }
        alarmActive = false
        alarmHandler.removeCallbacksAndMessages(null)
        updateAlarm()
    }

    // ─── BLE / Server ───

    private fun initServer(track: Track?) {
        // Creates the connection only when none exists and both an LBX address and a key are
        // configured.
        if (serverConnection == null &&
            !TextUtils.isEmpty(settingManager.lbxAddress) &&
            !TextUtils.isEmpty(settingManager.lbxKey)
        ) {
            serverConnection = LbxConnection(
                this, dataDBHelper, dbRepository, track,
                this, this, settingManager
            )
            // Copies the values first, then pushes every known device to the new connection.
            val deviceList = devices.values.toList()
            for (device in deviceList) {
                serverConnection?.updateDevice(device)
            }
        }
    }

    /**
     * While a send runs, the id moves now and once more in onSendCompleted. Example: 10 becomes 11
     * at once and 12 after the send.
     */
    private fun incrementConfigId() {
        if (serverConnection?.isSending == true) {
            configUpdatePending = true
        }
        // Example: 65535 becomes 65536, fails the bound and wraps to 0.
        if (++configId > 65535) {
            configId = 0
        }
        saveServicePrefs()
        Log.debug("[TLBXConnection] increase CONFIG ID --------> $configId")
    }

    /**
     * Wraps to 1, not 0, so starting from 1 it stays within 1 to 65535.
     */
    private fun incrementLogVersion() {
        if (serverConnection?.isSending == true) {
            logVersionPending = true
        }
        if (++logVersion > 65535) {
            logVersion = 1
        }
        saveServicePrefs()
        Log.debug("[TLBXConnection] increase logVersion --------> $logVersion")
    }

    /**
     * Starts at 0 but wraps to 1. The pending flag is set after saving, which makes no difference,
     * since both run on the same thread.
     */
    private fun incrementLogId() {
        if (++logId > 65535) {
            logId = 1
        }
        saveServicePrefs()
        if (serverConnection?.isSending == true) {
            logIdPending = true
        }
        Log.debug("[TLBXConnection] increase logId --------> $logId")
    }

    /**
     * Wraps to 0. It has no pending flag, so it always moves immediately, even during a send.
     */
    private fun incrementOldLogId() {
        if (++oldLogId > 65535) {
            oldLogId = 0
        }
        saveServicePrefs()
    }

    /**
     * Does nothing without a connection; the argument meanings belong to DataServerConnection.
     */
    private fun sendPendingUpdates() {
        serverConnection?.send(false, false)
    }

    // ─── Track Management ───

    private fun resumeUnfinishedTrack() {
        // Resumes only the first track in the list; any others stay as they are.
        val tracks = dataDBHelper.getFinishedTracks()
        val lastTrack = tracks.firstOrNull()
        if (lastTrack != null) {
            startRegistration(lastTrack)
        }
    }

    // ─── Location: Legacy ───

    fun requestLocationUpdatesLegacy() {
        lastLocation = null
        lastGpsLocation = null
        try {
            val perm = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
            if (perm != PackageManager.PERMISSION_GRANTED) return
            initLocationManager()
        } catch (ex: Exception) {
            // ignore
        }

        // Each provider has its own try, so a missing provider does not stop the others. A null
        // manager or listener makes the !! throw, and that provider is skipped.
        val providers = listOf("gps", "network", "passive")
        for (provider in providers) {
            try {
                locationManager!!.requestLocationUpdates(
                    provider, 10000L, 0f,
                    locationListener!!
                )
            } catch (ex: Exception) {
                // ignore
            }
        }
    }

    /**
     * Returns without touching the listener when the legacy manager was never created.
     */
    fun stopGpsUpdates() {
        lastLocation = null
        lastGpsLocation = null
        val mgr = locationManager ?: return
        try {
            val perm = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
            if (perm == PackageManager.PERMISSION_GRANTED) {
                mgr.removeUpdates(locationListener!!)
            }
        } catch (ex: Exception) {
            // ignore
        }
    }

    // ─── Location: Fused ───

    @SuppressLint("MissingPermission")
    private fun startFusedLocation() {
        // Requests high-accuracy updates every 10 s, at most every 5 s. The callback runs on
        // Looper.myLooper(), which is the main looper when called from startRegistration.
        lastLocation = null
        lastGpsLocation = null
        fusedClient = LocationServices.getFusedLocationProviderClient(this)

        val request = LocationRequest().apply {
            setInterval(10000L)
            setFastestInterval(5000L)
            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        }

        fusedCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                super.onLocationResult(result)
                if (result.lastLocation != null) {
                    handleLocation(result.lastLocation!!)
                }
            }
        }

        // Without permission nothing is requested, yet fusedActive is still set to true below.
        if (hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
            val callback = fusedCallback
            if (callback != null) {
                fusedClient?.requestLocationUpdates(
                    request, callback,
                    Looper.myLooper()
                )
            }
        }
        fusedActive = true
    }

    /**
     * On the fused path it also resets "gpsTimestamp" in the "static" preferences to 0; the legacy
     * path leaves it alone.
     */
    fun clearGpsTimestamp() {
        lastGpsLocation = null
        lastLocation = null
        if (!fusedActive) return
        fusedClient!!.removeLocationUpdates(fusedCallback!!)
        fusedActive = false
        val editor = getSharedPreferences("static", MODE_PRIVATE).edit()
        editor.putLong("gpsTimestamp", 0)
        editor.apply()
    }

    /**
     * Stores the wall-clock milliseconds of the last accepted location in the "static"
     * preferences.
     */
    fun saveGpsTimestamp() {
        val editor = getSharedPreferences("static", MODE_PRIVATE).edit()
        editor.putLong("gpsTimestamp", System.currentTimeMillis())
        editor.apply()
    }

    // ─── Location Handler ───

    fun handleLocation(location: Location) {
        if (location.accuracy <= 20f) {
            var distance = 0f
            // The first accurate location becomes the reference point and adds no distance.
            if (lastDistanceLocation != null) {
                distance = location.distanceTo(lastDistanceLocation!!)
            } else {
                lastDistanceLocation = location
            }

            val track = currentTrack
            // Distance is added only once the location is at least 50 m from the reference, and
            // the reference then moves. Example: reference A, a location 30 m from A is ignored,
            // and the next one 55 m from A adds 55.
            if (track != null && distance >= 50f) {
                // Truncated to whole metres each time. Example: 12 + 55.7 = 67.7 is stored as 67,
                // so sub-metre remainders are lost.
                track.gpsDistance = (track.gpsDistance.toFloat() + distance).toInt()
                try {
                    val endTime = (System.currentTimeMillis() / 1000).toInt()
                    dataDBHelper.updateTrackGps(
                        track.reportId, endTime,
                        track.gpsDistance
                    )
                    launchTrackUpdate(true)
                } catch (ex: Exception) {
                    // ignore
                }
                lastDistanceLocation = location
            }
        }

        if (location.accuracy <= 120f) {
            lastLocation = location

            val lastGps = lastGpsLocation
            var shouldAdd = false

            if (lastGps != null) {
                // A new point is kept only when it is at least 5 s newer and at least 50 m away
                // from the last kept point. Example: 8 s later but 40 m away is not kept.
                if (location.time - lastGps.time >= 5000L &&
                    !(lastLocation!!.distanceTo(lastGps) < 50f)
                ) {
                    shouldAdd = true
                }
                // A rejected location still refreshes the GPS timestamp and the track's
                // lastLocationTime, then returns without informing the server.
                if (!shouldAdd) {
                    saveGpsTimestamp()
                    currentTrack?.lastLocationTime =
                        (System.currentTimeMillis() / 1000).toInt()
                    return
                }
            }
            // From here on, this location is the spacing reference, even when no track exists to
            // store it.
            lastGpsLocation = location

            val track = currentTrack
            if (track != null) {
                saveGpsTimestamp()
                try {
                    dataDBHelper.saveGpsPoint(
                        track.reportId,
                        location
                    )
                    currentTrack!!.lastLocationTime =
                        (System.currentTimeMillis() / 1000).toInt()
                    lastLocation = location
                } catch (ex: Exception) {
                    // ignore
                }
            } else {
                lastLocation = null
            }
        }

        // Forwards the last accepted location, which is unchanged when this one was worse than 120
        // m.
        serverConnection?.updateLocation(lastLocation)
    }

    /**
     * The listener is created only alongside a non-null manager, and it routes every platform
     * location into handleLocation.
     */
    private fun initLocationManager() {
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        if (locationManager != null) {
            locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    handleLocation(location)
                }

                @Deprecated("")
                override fun onStatusChanged(
                    provider: String?,
                    status: Int,
                    extras: Bundle?
                ) {
                    super.onStatusChanged(provider, status, extras)
                }
            }
        }
    }

    // ─── Alarm / Watchdog ───

    // repeats the alarm signal every 10 seconds while the alarm is active
    private fun scheduleAlarmRepeat() {
        watchdogHandler.postDelayed(
            {
                statusSender?.playAlarm()
                scheduleAlarmRepeat()
            },
            10000L
        )
    }

    /**
     * Wakes the screen only when the alarm is active; an inactive alarm just stops the repeat
     * chain.
     */
    private fun updateAlarm() {
        if (!alarmActive) {
            watchdogHandler.removeCallbacksAndMessages(null)
            return
        }
        wakeUpScreen()
        // One repeat chain at a time: a pending one is replaced.
        watchdogHandler.removeCallbacksAndMessages(null)
        scheduleAlarmRepeat()
    }

    /**
     * Leaves the per-type tables set, so the same conditions do not alarm again until they clear.
     * Activations already queued on alarmHandler can still set alarmActive again.
     */
    private fun cancelAlarm() {
        alarmActive = false
        watchdogHandler.removeCallbacksAndMessages(null)
        launchTrackUpdate(true)
    }

    /**
     * When the screen is off, it brings MainActivity to the front from a new task; nothing happens
     * while the device is interactive.
     */
    fun wakeUpScreen() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        if (!powerManager.isInteractive) {
            @SuppressLint("InvalidWakeLockTag")
            val tempLock =
                (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "DataService:WakeLock2"
                )
            tempLock.acquire((10 * 60 * 1000L))
            tempLock.release()

            val intent = Intent(this, MainActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            startActivity(intent)
        }
    }

    // ─── Storage ───

    fun loadDevicesFromPrefs() {
        // Decoding happens before clear(), so a failed decode is swallowed and leaves the map as
        // it was. Only devices still enabled in the settings are loaded.
        try {
            val json =
                prefManager.getPrefs()
                    .getString("devicesLastData", "")
            var list: List<Measurement>? = null
            if (json != null) {
                list = Json.decodeFromString<List<Measurement>>(json)
            }
            devices.clear()
            if (list != null) {
                for (device in list) {
                    // Disabled devices are neither put in the map nor registered with the
                    // controller's id map.
                    if (settingManager.isDeviceEnabled(device.id)) {
                        devices[device.id] = device
                        trackingController?.getDeviceIds()?.put(
                            device.id, 1
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            // ignore
        }
    }

    /**
     * Writes the whole map, in insertion order, as a JSON list under "devicesLastData". apply()
     * writes to disk asynchronously.
     */
    fun saveDevicesToPrefs() {
        val prefs = prefManager.getPrefs()
        val editor = prefs.edit()
        val deviceArray = ArrayList<Measurement>()
        for (device in devices.values) {
            deviceArray.add(device)
        }
        editor.putString(
            "devicesLastData",
            Json.encodeToString<List<Measurement>>(deviceArray)
        )
        editor.apply()
    }

    private fun clearDevicesPrefs() {
        val editor = prefManager.getPrefs()
            .edit()
        editor.remove("devicesLastData")
        editor.apply()
    }

    /**
     * Also stores "active", which mirrors registered at the moment of saving.
     */
    private fun saveServicePrefs() {
        val prefs = getConfigPrefs()
        val editor = prefs.edit()
        editor.putInt("logVersion", logVersion)
        editor.putInt("configId", configId)
        editor.putInt("logId", logId)
        editor.putInt("oldLogId", oldLogId)
        editor.putBoolean("active", registered)
        editor.apply()
    }

    private fun getConfigPrefs(): SharedPreferences {
        return getSharedPreferences("configIds", MODE_PRIVATE)
    }

    // ─── Track Close ───

    fun closeTrack() {
        // Stamps the track end in seconds, adds a DELIVERY event at that time for every track
        // device that has a PICKUP but no DELIVERY, and then hands the track to the server.
        logStatus("closeTrack")
        val endTime = (System.currentTimeMillis() / 1000).toInt()
        var operations: ArrayList<Device>? = null

        if (currentTrack != null) {
            dataDBHelper.updateTrackEnd(
                currentTrack!!.reportId, endTime
            )
            operations = dataDBHelper.getTrackDevices(currentTrack!!.reportId)
        }

        // Stays null without a current track, which skips the event pass; finishTrack and the
        // logVersion bump still run.
        if (operations != null) {
            for (device in operations) {
                val assignment = dbRepository.getEvent(
                    device.trackId, device.id, TrackAction.PICKUP
                )
                val delivery = dbRepository.getEvent(
                    device.trackId, device.id, TrackAction.DELIVERY
                )
                if (assignment != null && delivery == null) {
                    dbRepository.addDelivery(
                        TrackEvent(
                            device.trackId, device.id, TrackAction.DELIVERY,
                            "", endTime
                        )
                    )
                }
            }
        }

        serverConnection?.finishTrack(currentTrack)
        incrementLogVersion()
    }

    // ─── Callbacks ───

    override fun onConfigChanged() {
        if (serverConnection?.isSending == true) {
            configUpdatePending = true
            return
        }
        incrementConfigId()
    }

    /**
     * Wakes the screen and reports "error" with btError on "event-data".
     */
    override fun onServerStopped() {
        logStatus("onServerStopped")
        wakeUpScreen()
        val intent = Intent("event-data")
        intent.putExtra("command", "error")
        intent.putExtra("btError", true)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Unless bluetoothUpdate is true, status posts are throttled to one per second. Example: calls
     * 400 ms apart with false post only the first. The device list is copied on the caller's (main)
     * thread, which alone changes the map, its entries are refreshed on the Dispatchers.IO context,
     * and the finished status is posted from a new MainScope.
     */
    private fun launchTrackUpdate(
        bluetoothUpdate: Boolean, bluetoothCheck: Boolean = false
    ): Job {
        val deviceValues = devices.values.toList()
        return scope.launch {
            if (bluetoothUpdate
                || System.currentTimeMillis() - lastTrackUpdateTime >= 1000
            ) {
                lastTrackUpdateTime = System.currentTimeMillis()

                val model = ConnectionState()
                model.active = registered
                model.setLbxConnected(lbxConnected)
                model.setLbxTimestamp(lbxTimestamp)

                val devList = ArrayList<Measurement>()

                withContext(Dispatchers.IO) {
                    for (device in deviceValues) {
                        trackingController?.refreshDevice(device)

                        // Devices the database marks as removed are still listed; only their
                        // recording flag is left unrefreshed.
                        if (!dataDBHelper.isDeviceRemoved(device.id)) {
                            if (bluetoothCheck) {
                                device.setRecording(shouldRecordDevice(device.id))
                            }
                        }
                        devList.add(device)
                    }
                }

                model.setDevices(devList)
                model.setAlarmActive(alarmActive)
                model.setTrack(currentTrack)

                MainScope().launch {
                    StateListenerRegistry.getInstance().postStatus(model)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("event-refresh-logs"))
                }
            }
        }
    }

    // ─── Helpers ───

    private fun broadcastArchiveEvent(state: String, max: Int = 0, progress: Int = 0) {
        // Every archive event carries both extras; callers that omit them send 0.
        val intent = Intent("event-archive")
        intent.putExtra("command", state)
        intent.putExtra("value", max)
        intent.putExtra("count", progress)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun notifyDeviceUpdate(data: Measurement?) {
        if (data != null) {
            serverConnection?.updateDevice(data)
        }
    }

    /**
     * Carries the state from onLbxStatusChanged or onDisconnected to the UI on "event-data".
     */
    private fun broadcastLbxStatus() {
        val intent = Intent("event-data")
        intent.putExtra("command", "lbx_status")
        intent.putExtra("lbxConnected", lbxConnected)
        intent.putExtra("lbxTimestamp", lbxTimestamp)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun logStatus(message: String) {
        Log.info("[StoreDataService] $message")
    }

    private fun cancelNotification() {
        // Removes the foreground state and its notification; the started service itself keeps
        // running.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    // ─── Server Connection Delegate ───

    override fun onSendCompleted() {
        // The increments run before the flags are cleared, so a flag re-set during these calls is
        // cleared too. Each pending counter therefore moves exactly once.
        if (configUpdatePending) incrementConfigId()
        if (logVersionPending) incrementLogVersion()
        if (logIdPending) incrementLogId()
        configUpdatePending = false
        logVersionPending = false
        logIdPending = false

        // A connection opened only for "sendToLBX" outside a registration is closed again, and
        // location updates are stopped as in stopRegistration.
        if (sendToLbx && !registered) {
            serverConnection?.disconnect()
            serverConnection = null
            if (isPlayServicesAvailable(this)) {
                clearGpsTimestamp()
            } else {
                stopGpsUpdates()
            }
        }

        val intent = Intent("event-lbx")
        intent.putExtra("action", pendingAction)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        // Cleared after the broadcast, so each result reports the action that triggered it once.
        pendingAction = null
    }

    override fun onServerEnded() {
        logStatus("serverEnded")
        val intent = Intent("event-data")
        intent.putExtra("command", "end-ending")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    override fun onPasswordChangeStarted() {
        val intent = Intent("event-change-password")
        intent.putExtra("command", "start")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Stores the state for later status posts and broadcasts it at once.
     */
    override fun onLbxStatusChanged(connected: Boolean, timestamp: Long) {
        lbxConnected = connected
        lbxTimestamp = timestamp
        broadcastLbxStatus()
    }

    override fun onServerStartEnding() {
        logStatus("serverStartEnding")
        val intent = Intent("event-data")
        intent.putExtra("command", "start-ending")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    override fun onPasswordChangeEnded(status: Int) {
        val intent = Intent("event-change-password")
        intent.putExtra("command", "end")
        intent.putExtra("status", status)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Drops the connection and stops location updates, then reports error "1" with the pending
     * action on "event-lbx".
     */
    override fun onSendFailed() {
        serverConnection?.disconnect()
        serverConnection = null
        if (isPlayServicesAvailable(this)) {
            clearGpsTimestamp()
        } else {
            stopGpsUpdates()
        }
        val intent = Intent("event-lbx")
        intent.putExtra("action", pendingAction)
        intent.putExtra("error", "1")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        pendingAction = null
    }

    /**
     * The connection object is discarded, so the next initServer call creates a new one.
     */
    override fun onDisconnected() {
        serverConnection = null
        lbxConnected = false
        broadcastLbxStatus()
    }

    // ─── Notification ───

    private fun startForegroundNotification() {
        // Builds an ongoing notification that reopens MainActivity. On Android Q and later it
        // starts the foreground service with the location and connected-device types, which the
        // manifest must also declare.
        val channelId = "general"
        val builder =
            NotificationCompat.Builder(
                this,
                channelId
            )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setShowWhen(true)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_notification)

        val appName = getString(R.string.app_name)
            .uppercase(Locale.getDefault())
        builder.setContentTitle(appName)
        builder.setContentText(getString(R.string.registration_is_on))

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            pendingIntentFlags()
        )
        builder.setContentIntent(pendingIntent)

        // The three-argument startForeground exists only from API 29, so older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                builder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            )
        } else {
            startForeground(NOTIFICATION_ID, builder.build())
        }
    }

    // ─── LocalBinder ───

    class LocalBinder : Binder()

    // ─── Companion ───

    companion object {
        /**
         * A fixed id, so each registration replaces the one ongoing notification instead of adding
         * another.
         */
        private const val NOTIFICATION_ID = 45323543

        /**
         * Process-wide counters with public getters and private setters, so only this class
         * changes them. They are persisted on every change by saveServicePrefs.
         */
        var logVersion = 1
            private set
        var configId = 0
            private set
        var logId = 0
            private set
        private var oldLogId = 0
        /**
         * Read from preferences in onCreate; nothing in this class changes it afterwards.
         */
        var reportId = 0
            private set
    }
}
