/*
 * Drives the main screen: a grid of measurements taken from the shared ConnectionState, dialogs
 * that start and stop a registration, and a timed Bluetooth LE search for devices. Every request
 * to StoreDataService goes out as a started-service intent with a "command" extra. Replies come
 * back through local broadcasts and StateListenerRegistry callbacks, and those land in the
 * receivers and in updateConnectionState. That method switches buttons, menu items and fades, then
 * refreshes the adapter through filterNewDevices. Connection status is kept in companion fields so
 * other screens can read it. onCreate registers the receivers and the listener, and onDestroy must
 * undo both and also stop the monitor thread and any scan.
 */
package pl.draterel.store_logger.activities

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.PowerManager
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.navigation.NavigationView
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.Date
import javax.inject.Inject
import pl.draterel.store_logger.R
import pl.draterel.store_logger.adapters.DataRecyclerViewAdapter
import pl.draterel.store_logger.manager.StoreDataService
import unnamed.ActivityMainBinding
import unnamed.PrefManager
import unnamed.ChoiceDialog
import com.google.zxing.integration.android.IntentIntegrator
import unnamed.ConfigData
import unnamed.ConnectionState
import unnamed.ReportDatabase
import unnamed.Device
import unnamed.DeviceType
import unnamed.DialogListener
import unnamed.Log
import unnamed.MainViewModel
import unnamed.Measurement
import unnamed.MessageDialog
import unnamed.PasswordDialog
import unnamed.PasswordManager
import unnamed.PermissionConfig
import unnamed.Prefs
import com.google.zxing.integration.android.IntentResult
import unnamed.SelectedData
import unnamed.SelectedItem
import unnamed.StateListener
import unnamed.StateListenerRegistry
import unnamed.StatsCalculator
import unnamed.TrackDialog
import unnamed.enableBluetooth
import unnamed.fadeIn
import unnamed.fadeOut
import unnamed.hasPermission
import unnamed.isBleSupported
import unnamed.isLocationEnabled
import unnamed.isNetworkAvailable
import unnamed.showAlert
import unnamed.zipFiles

/**
 * Lint's default-locale warning is silenced for the String.format calls below. They format with
 * the device's default locale, so the decimal separator in the distance text follows the user's
 * locale.
 */
@SuppressLint("DefaultLocale")
@AndroidEntryPoint(BaseActivity::class)
class MainActivity : Hilt_MainActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created lazily on first access and scoped to this activity. onCreate observes its LiveData
     * lists and selections.
     */
    private val viewModel: MainViewModel by viewModels()

    @Inject
    lateinit var appPrefManager: PrefManager

    @Inject
    lateinit var dataDBHelper: ReportDatabase

    @Inject
    lateinit var settingManager: Prefs

    /**
     * The last lists delivered by the view model. They stay null until the first emission and go
     * to TrackDialog as they are, so the dialog can receive null lists if it opens early.
     */
    private var cars: List<String>? = null
    private var routes: List<String>? = null
    private var couriers: List<String>? = null

    private lateinit var binding: ActivityMainBinding

    /**
     * The grid uses four columns and is set up once in onCreate.
     */
    private var layoutManager: GridLayoutManager? = null
    private var adapter: DataRecyclerViewAdapter? = null
    private var deviceList: ArrayList<Measurement>? = null

    private var lbxMenuItem: MenuItem? = null
    private var btMenuItem: MenuItem? = null
    private var mapMenuItem: MenuItem? = null

    /**
     * Cleared by stopConnectionMonitor so the worker loop ends at its next check.
     * startConnectionThread sets it again on each active state.
     */
    private var monitoring = false
    /**
     * Non-null while a monitor thread exists. startConnectionThread creates a thread only when
     * this is null, so repeated active states never start a second worker.
     */
    private var connectionThread: Thread? = null
    /**
     * Time of the worker's previous pass, used to pace the loop to roughly one pass per second.
     */
    private var lastCheckTime: Long = 0
    private var dataPrefs: SharedPreferences? = null
    /**
     * Index picked in the registration choice dialog: 0 or 1 from its two items, or 0 when
     * registrationMode skips the dialog. It is passed to TrackDialog.
     */
    private var registrationType = 0
    /**
     * Set by startConfigFetch so that the next event-lbx broadcast is treated as the reply to that
     * fetch. lbxReceiver clears it on the first broadcast it handles.
     */
    private var configRequested = false

    /**
     * True while ItemTouchHelper drags a card. Selection updates from the view model are dropped
     * during that time so they don't rebind cards under the finger.
     */
    private var dragging = false
    /**
     * Guards showDragHint against stacking a second hint while one is on screen.
     */
    private var dragHintShown: Boolean = false
    /**
     * Stored devices of the known models, read from the database in onResume. filterNewDevices
     * turns those without a live measurement into placeholder cards.
     */
    private var scannedDevices: List<Device> = emptyList()
    /**
     * Used to move work onto a later main-thread message, for broadcast-driven UI changes and for
     * handling barcode results.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The running timed search, kept so that a new search or the overlay's end button can cancel
     * it.
     */
    private var searchJob: Job? = null

    /**
     * Handles event-lbx broadcasts from the service. Any such broadcast hides the loading overlay
     * that startConfigFetch put up, whatever its content.
     */
    private val lbxReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            hideLoading()
            val action = intent.getStringExtra("action")
            if (action != null) {
                try {
                    // An action equal to getConfigFromLbx means the config fetch is done, so the
                    // track dialog opens to collect car, route and courier.
                    if (action.compareTo("getConfigFromLbx") == 0) {
                        showTrackDialog()
                    }
                } catch (e: Exception) {
                }
            }

            // Only the first broadcast after a fetch may show the sync error. The flag is cleared
            // whether or not an error extra is present.
            if (configRequested) {
                configRequested = false
                try {
                    var msg: String? = null
                    // Only the presence of the error extra is checked; its value is never read.
                    if (intent.hasExtra("error")) {
                        msg = getString(R.string.lbx_sync_error)
                    }
                    if (msg != null) {
                        val dialogFragment = MessageDialog.newInstance(
                            null,
                            msg,
                            null,
                            getString(R.string.ok),
                        )
                        dialogFragment.show(this@MainActivity.supportFragmentManager, "Dialog")
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Lets the service close this screen by sending event-close. finish also plays the closing
     * slide animation.
     */
    private val closeReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    /**
     * Handles event-data broadcasts from the service. A missing command becomes an empty string
     * and matches no branch.
     */
    private val dataReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val command = intent.getStringExtra("command") ?: ""
            when (command) {
                "start-ending" -> {
                    // Posting puts the overlay change on a later main-thread message instead of
                    // running it inside the receiver callback.
                    mainHandler.post {
                        showLoading(getString(R.string.sending))
                    }
                }
                "end-ending" -> {
                    mainHandler.post { hideLoading() }
                    updateConnectionIcons()
                }
                "error" -> {
                    // A Bluetooth error triggers a state check only on Android 13 and later. On
                    // older versions the error command changes nothing here.
                    if (intent.getBooleanExtra("btError", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        checkBluetoothState()
                    }
                }
                // LBX status changed
                "lbx_status" -> {
                    // The service's LBX status is copied into the companion fields, so screens
                    // that read isConnected and getLastStatusTimestamp see the same values. The
                    // toolbar icon is then redrawn from them.
                    setConnected(intent.getBooleanExtra("lbxConnected", false))
                    setLastStatusTimestamp(intent.getLongExtra("lbxTimestamp", 0))
                    updateConnectionIcons()
                }
            }
        }
    }

    // Bluetooth adapter state changes
    private val bluetoothStateReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // The enable-Bluetooth menu item is shown while the adapter is off or turning off,
                // and hidden while it is on or turning on. ERROR and any other value leave it
                // unchanged. The safe calls skip everything until onCreateOptionsMenu has run.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_OFF -> {
                        btMenuItem?.setVisible(true)
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> {
                        btMenuItem?.setVisible(false)
                    }
                    BluetoothAdapter.STATE_ON -> {
                        btMenuItem?.setVisible(false)
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        btMenuItem?.setVisible(true)
                    }
                }
            }
        }
    }

    /**
     * Registered at the end of onCreate and unregistered in onDestroy. Each state the registry
     * pushes goes through updateConnectionState.
     */
    private val stateListener = StateListener { state: ConnectionState? ->
        updateConnectionState(state)
    }

    /**
     * Length of one device search: 60000 ms, shown to the user as 60 seconds through
     * scanDurationMs / 1000.
     */
    private val scanDurationMs = 60000L
    /**
     * Devices seen during the current search, holding at most one per id. It is cleared when a
     * search starts and read to build the overlay and result texts.
     */
    private val foundDevices = mutableListOf<Device>()

    /**
     * Parses each advertisement into a Device and passes it to onDeviceFound. Service data under
     * one fixed UUID is tried first. Without it, the manufacturer-specific data is used and the
     * lb509 flag is passed as true.
     */
    private var scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // A result without a scan record has no payload to parse and is dropped.
            val record = result.scanRecord ?: return
            var serviceData: ByteArray? = null
            var lb509 = false
            try {
                // A failure while reading the service data is swallowed and treated the same as
                // having no service data.
                serviceData = record.getServiceData(ParcelUuid.fromString("0000cbff-0000-1000-8000-00805f9b34fb"))
            } catch (expected: Exception) {
            }
            if (serviceData != null) {
                // Device.fromAdvertisement returns null for payloads it does not accept, and such
                // results are dropped.
                val device: Device = Device.fromAdvertisement(serviceData, result.device, result.rssi, lb509, record) ?: return
                onDeviceFound(device)
            } else {
                try {
                    // An advertisement with neither service data nor manufacturer data is ignored.
                    if (record.getManufacturerSpecificData().size() == 0) {
                        return
                    }
                    lb509 = true
                    // valueAt(0) takes the first entry of the SparseArray, whatever manufacturer
                    // id it is keyed under.
                    serviceData = record.getManufacturerSpecificData().valueAt(0) as ByteArray
                    val device: Device = Device.fromAdvertisement(serviceData, result.device, result.rssi, lb509, record) ?: return
                    onDeviceFound(device)
                } catch (expected2: Exception) {
                    expected2.printStackTrace()
                }
            }
        }
    }

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // Hilt injects appPrefManager, dataDBHelper and settingManager during super.onCreate, so
        // they are safe to use from here on.
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // From Android 8.1 the show-when-locked and turn-screen-on behaviour is set through
        // activity methods. Older versions use window flags, which in addition keep the screen on
        // and dismiss the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
        // The observers are tied to this activity's lifecycle, so callbacks arrive only while it
        // is at least started and stop after destroy.
        viewModel.cars.observe(this) { list: List<String> -> assignCars(list) }
        viewModel.routes.observe(this) { list: List<String> -> assignRoutes(list) }
        viewModel.couriers.observe(this) { list: List<String> -> assignCouriers(list) }
        viewModel.selectedItem.observe(this) { item: SelectedItem? -> onSelectedItemChanged(item) }
        viewModel.selectedData.observe(this) { data: SelectedData? -> onDataSelected(data) }
        dataPrefs = getSharedPreferences("DATA", MODE_PRIVATE)
        // Receivers are registered right after the binding is inflated. The menu-item updates they
        // make use safe calls, because the options menu does not exist yet.
        registerReceivers()

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = ""

        // First launch
        val sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // firstLaunch is written as false on every create, not only the first one.
        sharedPreferences.edit {
            putBoolean("firstLaunch", false)
        }

        binding.content.textViewInfo.visibility = View.VISIBLE

        // ReportDatabase.lastTimestamps is cleared every time this screen is created.
        ReportDatabase.lastTimestamps.clear()
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.app_name)
        // The toggle draws the drawer icon on the toolbar and keeps it in step with the drawer's
        // open state after syncState.
        val toggle = ActionBarDrawerToggle(
            this, binding.drawerLayout, toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        binding.navView.setNavigationItemSelectedListener(this)

        // Enabled menu items
        binding.navView.menu.findItem(R.id.nav_stop).setVisible(false)
        binding.navView.menu.findItem(R.id.nav_start).setVisible(true)
        binding.navView.menu.findItem(R.id.nav_archive_data).setVisible(false)

        // List
        layoutManager = GridLayoutManager(this, 4)
        binding.content.recyclerView.layoutManager = layoutManager
        binding.content.recyclerView.setHasFixedSize(false)
        // Taps on a card go through openSensorIfReady. It ignores scan-only placeholders and taps
        // made before the list has finished fading in.
        adapter = DataRecyclerViewAdapter { np -> openSensorIfReady(np) }
        binding.content.recyclerView.adapter = adapter
        setupSwipeToDelete()

        // Buttons
        binding.content.emptyLayout.setOnClickListener { openSettings() }
        binding.content.buttonStart.setOnClickListener { startRegistration() }
        // The stop button sends alarm-off to the service. updateConnectionState shows it only
        // while the state reports an alarm.
        binding.content.buttonStop.setOnClickListener { sendAlarmOff() }
        // With a null argument filterNewDevices returns a new empty list.
        deviceList = filterNewDevices(null)

        // Animations
        binding.content.recyclerView.alpha = 0f
        // connectionState lives in the companion, so it survives recreation of this activity
        // within the process. An active registration is restored here without waiting for the next
        // state update.
        if (connectionState != null) {
            if (connectionState!!.active) {
                binding.content.recyclerView.alpha = 1f
                binding.content.buttonStart.alpha = 0f
                binding.navView.menu.findItem(R.id.nav_stop).setVisible(true)
                binding.navView.menu.findItem(R.id.nav_start).setVisible(false)
            } else {
                binding.content.buttonStart.visibility = View.GONE
            }
        } else {
            binding.content.buttonStart.visibility = View.GONE
        }
        binding.content.buttonNearbyDevices.setOnClickListener { openDevices() }
        // The barcode scanner reports back through onActivityResult. There the result is parsed
        // and posted to handleScannedCode.
        binding.content.buttonSearch.setOnClickListener {
            val scanner = IntentIntegrator(this@MainActivity)
            scanner.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
            scanner.setPrompt("")
            scanner.setOrientationLocked(true)
            scanner.setBeepEnabled(true)
            scanner.initiateScan()
        }
        // Shows a dialog only when the app is still subject to battery optimization.
        requestBatteryOptimizationExemption()

        // Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // The limits 3 and 1 are passed to Log's cleanup on every create.
        Log.removeOldLogs(this, 3)
        Log.removeOldArchives(this, 1)
        binding.content.buttonSearchAndAdd.setOnClickListener { startScanFlow() }
        showAutostartDialog()
        // The listener is registered last in onCreate. A state delivered right away goes through
        // updateConnectionState, which needs the binding, adapter and buttons set up above.
        StateListenerRegistry.getInstance().register(stateListener)
    }

    /**
     * The menu items are stored here so the receivers and updateConnectionIcons can change them
     * later. Until this runs they are null, and those updates are skipped through safe calls.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_connection, menu)
        lbxMenuItem = menu.findItem(R.id.nav_lbx)
        mapMenuItem = menu.findItem(R.id.nav_map)
        btMenuItem = menu.findItem(R.id.nav_bt)
        if (btMenuItem != null) {
            // The enable-Bluetooth item shows only when the adapter is off. A missing manager or
            // adapter counts as off, so the item is shown.
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val bluetoothAdapter = if (bluetoothManager != null && bluetoothManager.adapter != null) {
                bluetoothManager.adapter.isEnabled
            } else {
                false
            }
            btMenuItem!!.setVisible(!bluetoothAdapter)
        }
        updateConnectionIcons()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener and the receivers are removed first, so no late state or broadcast reaches
        // a destroyed screen. After that the monitor thread is stopped.
        StateListenerRegistry.getInstance().unregister(stateListener)
        unregisterReceivers()
        stopConnectionMonitor()
        // A search cut short by the destroy leaves its scan running otherwise.
        setBluetoothScanning(false)
    }

    /**
     * The Bluetooth item asks for Bluetooth and then falls through to super. It returns whatever
     * the base class returns instead of true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        } else if (id == R.id.nav_lbx) {
            openStatus()
            return true
        } else if (id == R.id.nav_map) {
            openMap()
            return true
        } else if (id == R.id.nav_bt) {
            requestBluetoothEnable()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * For code 1, when the first result is granted and PermissionConfig needs background location,
     * background location is requested next with code 2, above Android 9 only. For code 2, a
     * denial opens the app's settings page. Only grantResults[0] is checked in both cases.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (PermissionConfig.requiresBackgroundLocation() && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if (!hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 2)
                    }
                }
            }

        } else if (requestCode == 2) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                openAppPermissionSettings()
            }
        }
    }

    /**
     * Bluetooth and connection status are refreshed every time the screen comes back to the front,
     * because either can change while another activity is showing.
     */
    override fun onResume() {
        super.onResume()
        if (btMenuItem != null) {
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val bluetoothAdapter = if (bluetoothManager != null && bluetoothManager.adapter != null) {
                bluetoothManager.adapter.isEnabled
            } else {
                false
            }
            btMenuItem!!.setVisible(!bluetoothAdapter)
        }
        checkBluetoothState()
        // The service's reply arrives later through the broadcast receivers and the state
        // listener, not as a return value.
        requestStatus()
        updateEmptyState()
        // The database read runs on the IO dispatcher, and the rest of the block resumes on the
        // main thread. scannedDevices is therefore updated before the adapter is refreshed with
        // it.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                scannedDevices = dataDBHelper.getDevicesByTypes(DeviceType.models)
            }
            applyConnectionState(connectionState, resources.configuration)
            // The nearby-devices button is offered only while no devices of the known models are
            // stored.
            binding.content.buttonNearbyDevices.visibility =
                if (scannedDevices.isEmpty()) View.VISIBLE else View.GONE
        }
    }
    // endregion

    // region UI Logic
    private fun updateEmptyState() {
        // Until settings report the configuration as finalized, the empty layout covers the list;
        // tapping it opens settings. startRegistration refuses to start in that state too.
        val visible = settingManager.isConfigFinalized()
        if (!visible) {
            binding.content.emptyLayout.visibility = View.VISIBLE
            binding.content.recyclerView.visibility = View.INVISIBLE
        } else {
            binding.content.emptyLayout.visibility = View.GONE
            binding.content.recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * The measurement is passed as JSON. Request code 100 is matched in onActivityResult, which
     * expects result code 100 and an alarmConfig extra back.
     */
    private fun openSensor(np: Measurement) {
        val intent = Intent(this@MainActivity, SensorActivity::class.java)
        intent.putExtra("data", Json.encodeToString(np))
        startActivityForResult(intent, 100, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * This and the open methods below start their screens with request code 0. onActivityResult
     * gives that code no handling beyond the barcode check that runs for every result.
     */
    private fun openGraph() {
        val intent = Intent(this@MainActivity, GraphActivity::class.java)
        startActivityForResult(intent, 0, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    private fun openStatus() {
        val intent = Intent(this@MainActivity, StatusActivity::class.java)
        startActivityForResult(intent, 0, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    private fun openInstructions() {
        val intent = Intent(this@MainActivity, HelpListActivity::class.java)
        startActivityForResult(intent, 0, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Nothing opens when there is no state or the state has no track.
     */
    private fun openMap() {
        val wp = if (connectionState != null) connectionState!!.track() else null
        if (wp != null) {
            val intent = Intent(this@MainActivity, MapsActivity::class.java)
            intent.putExtra("track", Json.encodeToString(wp))
            startActivityForResult(intent, 0, null)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }
    }

    private fun openPrivacy() {
        val intent = Intent(this@MainActivity, HelpActivity::class.java)
        intent.putExtra("title", getString(R.string.main_privacy_policy))
        intent.putExtra("file", "privacy.html")
        startActivityForResult(intent, 0, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    private fun openReports() {
        val intent = Intent(this@MainActivity, ReportsActivity::class.java)
        startActivityForResult(intent, 0, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    private fun openAlarms() {
        val intent = Intent(this@MainActivity, AlarmsActivity::class.java)
        startActivityForResult(intent, 0, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    private fun openContact() {
        val intent = Intent(this@MainActivity, ContactActivity::class.java)
        startActivityForResult(intent, 0, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    private fun openHelp() {
        val intent = Intent(this@MainActivity, HelpActivity::class.java)
        intent.putExtra("title", getString(R.string.main_about_app))
        intent.putExtra("file", "about_app.html")
        startActivityForResult(intent, 0, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Fine location is checked first, then the Bluetooth runtime permissions. Either failure
     * starts its own prompt and no screen opens, so the user has to tap again after granting.
     */
    private fun openDevices() {
        if (!hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showLocationRequiredDialog()
            return
        }
        if (!checkBluetoothPermissions()) return
        val intent = Intent(this@MainActivity, DevicesActivity::class.java)
        startActivityForResult(intent, 0, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    private fun openSettings() {
        val intent = Intent(this@MainActivity, SettingsActivity::class.java)
        startActivityForResult(intent, 0, null)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Below Android 12 this always returns true. From 12 on, if either permission is missing it
     * returns false. It then either requests both with code 1, or opens app settings when the
     * system says a rationale should be shown for BLUETOOTH_CONNECT. Callers stop on false, and
     * the user has to repeat the action after granting.
     */
    private fun checkBluetoothPermissions(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT) || !hasPermission(this, Manifest.permission.BLUETOOTH_SCAN)) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                    requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), 1)
                } else {
                    openAppPermissionSettings()
                }
                return false
            }
        }
        return true
    }

    /**
     * Returns false after showing a dialog that links to the system location settings when
     * location is switched off.
     */
    private fun checkLocationServices(): Boolean {
        if (!isLocationEnabled(this)) {
            showGpsRequiredDialog()
            return false
        }
        return true
    }

    /**
     * Alarms and settings are behind the password dialog when a password is set. The dialog gets
     * the stored password and reports only whether the entry matched. For every id, including
     * unknown ones, the drawer closes and true is returned.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_start -> startRegistration()
            R.id.nav_stop -> confirmStop()
            R.id.nav_archive_data -> openGraph()
            R.id.nav_reports -> openReports()
            R.id.nav_alarms -> {
                val passwordManager = PasswordManager(this)
                if (passwordManager.isPasswordSet()) {
                    val dialog = PasswordDialog.newInstance({ correct: Boolean ->
                        if (correct) {
                            openAlarms()
                        } else {
                            Toast.makeText(this, getString(R.string.alert_password_incorrect), Toast.LENGTH_SHORT).show()
                        }
                    }, passwordManager.password())
                    dialog.show(supportFragmentManager, "Dialog")
                } else {
                    openAlarms()
                }
            }
            R.id.nav_settings -> {
                val passwordManager = PasswordManager(this)
                if (passwordManager.isPasswordSet()) {
                    val dialog = PasswordDialog.newInstance({ correct: Boolean ->
                        if (correct) {
                            openSettings()
                        } else {
                            Toast.makeText(this, getString(R.string.alert_password_incorrect), Toast.LENGTH_SHORT).show()
                        }
                    }, passwordManager.password())
                    dialog.show(supportFragmentManager, "Dialog")
                } else {
                    openSettings()
                }
            }
            R.id.nav_info -> openStatus()
            R.id.nav_devices -> openDevices()
            R.id.nav_about_app -> openHelp()
            R.id.nav_privacy -> openPrivacy()
            R.id.nav_log -> sendLogs()
            R.id.nav_instruction -> openInstructions()
            R.id.nav_contact -> openContact()
        }
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Every close uses the reverse slide, including closes caused by the event-close broadcast and
     * the home item.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    // endregion

    // region Connection

    private fun applyConnectionState(state: ConnectionState?, configuration: Configuration? = null): Job {
        // Each call launches a coroutine on the lifecycle scope. It hands the adapter the state's
        // measurements merged with scan-only placeholders, and a null state passes null into
        // filterNewDevices.
        return lifecycleScope.launch {
            adapter?.setData(this@MainActivity, filterNewDevices(state?.measurements()))
        }
    }

    private fun updateConnectionState(state: ConnectionState?) {
        val current = connectionState
        // The list is refreshed early only when a first state arrives or the active flag flips.
        // For example, previous null and new active gives a refresh here, while two active states
        // in a row skip it. The call at the end of the method still refreshes every time.
        if ((current == null && state != null) || current?.active != state?.active) {
            applyConnectionState(state, resources.configuration)
        }
        // The companion status fields are overwritten from the state. A null state gives
        // disconnected and timestamp 0.
        connected = state?.isLbxConnected() ?: false
        lastStatusTimestamp = state?.lbxTimestamp() ?: 0L
        updateConnectionIcons()
        if (state?.track() != null) {
            // The distance is divided by 1000 and labelled km. For example, car A, route 7 and
            // gpsDistance 12340 give "A/7", a new line, then the distance label and "12.34km".
            binding.content.textViewInfo.text = String.format(
                "%s/%s\n%s %.2fkm",
                state.track()?.car,
                state.track()?.route,
                getString(R.string.distance),
                (state.track()?.gpsDistance ?: 0) / 1000.0f
            )
        }
        // The field is set before the visibility checks below, because those checks read the field
        // and not the argument.
        connectionState = state
        if (state != null && state.hasAlarm()) {
            binding.content.buttonStop.visibility = View.VISIBLE
        } else {
            binding.content.buttonStop.visibility = View.GONE
        }
        binding.content.buttonSearch.visibility = if (connectionState != null && connectionState!!.active) View.VISIBLE else View.GONE
        // Search-and-add is offered only when registration is not active and searchAndAddMode is
        // 1. The barcode search button appears only while registration is active.
        binding.content.buttonSearchAndAdd.visibility = if (connectionState != null && !connectionState!!.active && settingManager.searchAndAddMode == 1) View.VISIBLE else View.GONE
        if (connectionState != null && connectionState!!.active) {
            binding.content.textViewInfo.visibility = View.VISIBLE
            // Calling this on each active state is harmless, because a thread is created only when
            // none exists.
            startConnectionThread()
            binding.navView.menu.findItem(R.id.nav_stop).setVisible(true)
            binding.navView.menu.findItem(R.id.nav_start).setVisible(false)
            if (binding.content.buttonStart.visibility == View.VISIBLE) {
                fadeOut(binding.content.buttonStart, object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        binding.content.buttonStart.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                })
            }
            // Alpha of exactly 0 or 1 marks the resting states, so a view that is partway through
            // a fade is left to its running animation.
            if (binding.content.recyclerView.alpha == 0f) {
                fadeIn(binding.content.recyclerView, null)
            }
        } else {
            // Any inactive state ends up stored as null, so later checks treat an inactive
            // registration exactly like having no registration.
            binding.content.textViewEmpty.visibility = View.GONE
            binding.content.textViewInfo.visibility = View.GONE
            stopConnectionMonitor()
            binding.content.buttonStart.visibility = View.VISIBLE
            connectionState = null
            if (binding.content.buttonStart.alpha == 0f) {
                fadeIn(binding.content.buttonStart, null)
            }
            if (binding.content.recyclerView.alpha == 1f) {
                fadeOut(binding.content.recyclerView, null)
            }
            connectionState = null
        }
        // Refreshes the list with the stored state, which is null after the inactive branch.
        applyConnectionState(connectionState)
    }

    /**
     * The flag is set before the overlay and the service command. lbxReceiver hides the overlay
     * and clears the flag when the reply broadcast comes in.
     */
    private fun startConfigFetch() {
        configRequested = true
        showLoading(getString(R.string.gettting_data_from_lbx))
        val intent = Intent(this@MainActivity, StoreDataService::class.java)
        intent.putExtra("command", "sendToLBX")
        intent.putExtra("action", "getConfigFromLbx")
        startService(intent)
    }

    /**
     * Three local receivers for service events and one system receiver for Bluetooth adapter
     * state. unregisterReceivers must undo each one, and onDestroy calls it.
     */
    private fun registerReceivers() {
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(dataReceiver, IntentFilter("event-data"))
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(closeReceiver, IntentFilter("event-close"))
        LocalBroadcastManager.getInstance(this).registerReceiver(lbxReceiver, IntentFilter("event-lbx"))
        registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    private fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(dataReceiver)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(closeReceiver)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(lbxReceiver)
        unregisterReceiver(bluetoothStateReceiver)
    }

    /**
     * Each helper below starts StoreDataService with a single command extra. Calling startService
     * on a running service delivers another intent to the same instance.
     */
    private fun requestStatus() {
        val intent = Intent(this, StoreDataService::class.java)
        intent.putExtra("command", "getStatus")
        startService(intent)
    }

    private fun sendAlarmOff() {
        val intent = Intent(this, StoreDataService::class.java)
        intent.putExtra("command", "alarm-off")
        startService(intent)
    }

    private fun stopService() {
        val intent = Intent(this, StoreDataService::class.java)
        intent.putExtra("command", "stop")
        startService(intent)
    }

    /**
     * The config is sent as JSON. A null config is encoded as well, giving the JSON literal null.
     */
    private fun sendNewConfig(config: ConfigData?) {
        val intent = Intent(this, StoreDataService::class.java)
        intent.putExtra("command", "new-config")
        intent.putExtra("config", Json.encodeToString(config))
        startService(intent)
    }

    /**
     * The running thread is interrupted, so it ends even when a start follows within its pass, and
     * the next start creates a fresh thread.
     */
    private fun stopConnectionMonitor() {
        // The flag is cleared before the interrupt, so a worker that is between sleeps also stops
        // at its next check.
        monitoring = false
        connectionThread?.interrupt()
        connectionThread = null
    }

    // endregion

    // region Tracking
    private fun showTrackDialog() {
        // The dialog cannot be cancelled, so it stays until confirmed. Confirming starts tracking
        // with the chosen values, and trackMode 1 is passed to the dialog as a flag.
        val dialog = TrackDialog.newInstance(registrationType, cars, routes, couriers, settingManager.trackMode == 1) { car, route, courier, startLogDate -> startTracking(car, route, courier, startLogDate) }
        dialog.setCancelable(false)
        dialog.show(supportFragmentManager, "TrackDialog")
    }

    private fun startTracking(car: String, route: String, courier: String, startLogDate: Date) {
        // Location services and Bluetooth permissions are checked again at confirmation time. A
        // failure shows its own prompt and sends nothing to the service.
        if (!checkLocationServices()) return
        if (!checkBluetoothPermissions()) return
        updateConnectionIcons()

        val intent = Intent(this@MainActivity, StoreDataService::class.java)
        intent.putExtra("command", "start")
        intent.putExtra("car", car)
        intent.putExtra("route", route)
        intent.putExtra("courier", courier)
        // The chosen start date is sent as epoch milliseconds.
        intent.putExtra("timestampStart", startLogDate.time)
        startService(intent)
        // The screen switches to the list right away, before the service confirms. The next state
        // update keeps or reverses the change.
        fadeOut(binding.content.buttonStart, object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                binding.content.buttonStart.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
        })
        fadeIn(binding.content.recyclerView, null)
    }

    /**
     * The worker loops about once a second until monitoring is cleared or the thread is
     * interrupted. At most once per minute it resolves a host name and stores the outcome through
     * setLbxReady, which updateConnectionIcons reads.
     */
    private fun startConnectionThread() {
        monitoring = true
        if (connectionThread == null) {
            connectionThread = object : Thread() {
                // Belongs to each thread, so a new thread checks on its first pass: starting from
                // 0 is always more than a minute ago.
                var lastPingTime: Long = 0

                override fun run() {
                    while (true) {
                        try {
                            if (!monitoring) {
                                break
                            }
                            val ct = System.currentTimeMillis()
                            // Pacing example: if 300 ms passed since the last pass, the thread
                            // sleeps 700 ms; if 1000 ms or more passed, it does not sleep.
                            val diff: Long = (ct - lastCheckTime)
                            lastCheckTime = ct
                            if (diff < 1000) {
                                Thread.sleep(1000 - diff)
                            }
                        } catch (e: InterruptedException) {
                            // An interrupt during the sleep ends the loop. stopConnectionMonitor
                            // depends on this to stop a worker that is waiting.
                            break
                        }
                        // Internet reachability is checked at most once a minute
                        try {
                            val ct = System.currentTimeMillis()
                            if (ct - lastPingTime > 60000) {
                                // A successful lookup stores false and records the time. A failed
                                // one stores true and leaves lastPingTime unchanged, so the lookup
                                // is retried on the next pass about a second later.
                                InetAddress.getByName(URL("https://google.pl").host)
                                lastPingTime = ct
                                setLbxReady(false)
                            }
                        } catch (e: Exception) {
                            setLbxReady(true)
                        }
                    }
                    // After the loop ends, the icons are redrawn on the UI thread from the latest
                    // companion values.
                    runOnUiThread {
                        updateConnectionIcons()
                    }
                }
            }
            connectionThread!!.name = "MainConnThread"
            connectionThread?.start()
        }
    }
    // endregion

    // region UI Methods
    private fun updateConnectionIcons() {
        // The icon stays grey and the map hidden unless registration is active and an LBX name is
        // set. In that case the icon is green when connected and yellow otherwise. The
        // disconnected icon then replaces either one when lbxReady is true or no network is
        // available. Example: connected, lbxReady false and network up leaves the icon green.
        if (connectionState != null) {
            if (connectionState!!.active) {
                val lbxName = settingManager.lbxName
                if (lbxName != null && lbxName.length != 0) {
                    mapMenuItem?.isVisible = true
                    if (connected) {
                        lbxMenuItem?.setIcon(R.drawable.ic_connected_bg)
                    } else {
                        lbxMenuItem?.setIcon(R.drawable.ic_connected_yellow)
                    }
                    if (!lbxReady && isNetworkAvailable(this)) {
                        return
                    }
                    lbxMenuItem?.setIcon(R.drawable.ic_disconnected_bg)
                    return
                }
            }
        }
        lbxMenuItem?.setIcon(R.drawable.ic_connected_grey)
        mapMenuItem?.isVisible = false
    }

    private fun startScanFlow() {
        // Above Android 10 background location is needed as well as fine location. If either is
        // missing the flow ends at the location dialog at the bottom.
        if (hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                if (checkBluetoothPermissions() && checkLocationServices()) {
                    val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                    val bluetoothAdapter = bluetoothManager?.adapter

                    // When Bluetooth is off, Android 13 and later only open the system enable
                    // request and return, so the user has to tap again. Older versions switch the
                    // adapter on through enableBluetooth and carry on to the confirmation.
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                return
                            }
                            startActivity(intent)
                            return
                        }
                        enableBluetooth(this, true)
                    }

                    // Confirming cancels any earlier search job and starts a new timed search.
                    showAlert(
                        message = getString(R.string.alert_clear_and_scan),
                        negativeText = getString(R.string.no),
                        positiveText = getString(R.string.yes),
                        onPositive = {
                            searchJob?.cancel()
                            searchJob = startSearchTimer()
                        }
                    )
                    return
                }
                // Reached after checkBluetoothPermissions or checkLocationServices failed; each
                // has already shown its own prompt.
                return
            }
        }
        showLocationRequiredDialog()
    }

    private fun showFoundDevices() {
        // The header carries the count of found devices, and trim removes the trailing blank lines
        // when the list is empty.
        val message = getString(R.string.founded_devices) + " (${foundDevices.size})\n\n" + buildDeviceListText()

        showAlert(
            message = message.trim()
        )
    }

    /**
     * Entries are numbered with two digits from 01 and sorted by id. For example, ids 7 and 3 give
     * "01." for device 3 and then "02." for device 7.
     */
    private fun buildDeviceListText(): String {
        val sb = StringBuilder()

        var index = 1
        for (op in foundDevices.sortedWith(compareBy { it.id })) {
            // A display name that throws falls back to the model.
            val name = try {
                op.displayName()
            } catch (e: Exception) {
                op.model
            }

            // A name containing the text "null" is replaced by the model and the serial number.
            val label = if (name.contains("null")) {
                op.model + " SN: " + op.serialNumber()
            } else {
                name
            }

            sb.append(String.format("%02d", index++))
                .append(". ")
                .append(label)
                .append("\n")
        }

        return sb.toString().trim()
    }


    /**
     * The drag flags cover all four directions and the swipe flags are 0. Cards can be reordered
     * but never swiped, so onSwiped stays empty.
     */
    private fun setupSwipeToDelete() {
        val callback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                dragging = actionState == ItemTouchHelper.ACTION_STATE_DRAG
                // Refresh the list once dragging ends
                if (!dragging) {
                    adapter?.setData(this@MainActivity, filterNewDevices(connectionState?.measurements()))
                }
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            // Each step of the move goes to the adapter's moveItem with the activity as context.
            // Returning true tells ItemTouchHelper that the move was applied.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val from = viewHolder.getAdapterPosition()
                val to = target.getAdapterPosition()
                (recyclerView.adapter as DataRecyclerViewAdapter).moveItem(this@MainActivity, from, to)
                return true
            }
        }

        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(binding.content.recyclerView)
    }

    /**
     * The positive button opens the system location settings. The other buttons only close the
     * dialog.
     */
    private fun showGpsRequiredDialog() {
        MessageDialog.newInstance(
            object : DialogListener {
                override fun onItemSelected(which: Int) {}
                override fun onCancel() {}
                override fun onNegative() {}
                override fun onPositive() {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            },
            getString(R.string.dialog_gps_required),
            getString(R.string.cancel),
            getString(R.string.go_to_settings)
        ).show(supportFragmentManager, "Dialog")
    }

    /**
     * Above API 28 the positive button asks for fine location first and for background location
     * only once fine is granted. When the system says a rationale should be shown, app settings
     * open instead of a request. On 28 and below only fine location is requested.
     */
    private fun showLocationRequiredDialog() {
        val message = getString(R.string.dialog_location_required)

        MessageDialog.newInstance(
            object : DialogListener {
                override fun onItemSelected(which: Int) {}
                override fun onCancel() {}
                override fun onNegative() {}
                override fun onPositive() {
                    if (Build.VERSION.SDK_INT > 28) {
                        if (!hasPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                            } else {
                                openAppPermissionSettings()
                            }
                            return
                        }
                        if (!hasPermission(this@MainActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 2)
                        }
                    } else {
                        if (!hasPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                            } else {
                                openAppPermissionSettings()
                            }
                            return
                        }
                    }
                }
            },
            message,
            getString(R.string.cancel),
            getString(R.string.next)
        ).show(supportFragmentManager, "Dialog")
    }

    /**
     * A toast tells the user to add permissions, then the details page for this package opens,
     * where permissions can be granted by hand.
     */
    private fun openAppPermissionSettings() {
        Toast.makeText(this@MainActivity, getString(R.string.add_permissions), Toast.LENGTH_SHORT).show()
        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri: Uri = Uri.fromParts("package", packageName, null)
        i.data = uri
        startActivity(i)
    }

    /**
     * Below Android 13 the adapter is switched on through enableBluetooth directly. From 13 on,
     * the system enable dialog is used once BLUETOOTH_CONNECT is granted, and otherwise the
     * permission flow starts instead.
     */
    private fun requestBluetoothEnable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            enableBluetooth(this, true)
            return
        }

        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 123)
        } else {
            checkBluetoothPermissions()
        }
    }

    /**
     * Every log file is zipped into one temporary archive and handed to a mail app as an
     * attachment through a FileProvider URI. When Log reports no files, a toast is shown and
     * nothing is sent.
     */
    private fun sendLogs() {
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        emailIntent.setType("message/rfc822")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("logs@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_name) + "] logi")
        val file = File(filesDir, "/temp/logs.zip")
        val files: Array<File>?
        val dates: Array<String>
        files = Log.getLogFiles(this)

        if (files == null) {
            Toast.makeText(this, getString(R.string.no_logs), Toast.LENGTH_SHORT).show()
            return
        }
        // Despite its name, the array is filled with the absolute paths of the log files, which
        // zipFiles packs into the archive.
        dates = Array(files.size) { "" }
        var i = 0

        for (f in files) {
            dates[i++] = f.absolutePath
        }
        zipFiles(dates, file)
        val uris = ArrayList<Uri>()
        // The authority must match a provider declared for the app, or getUriForFile throws.
        uris.add(FileProvider.getUriForFile(this, "pl.draterel.transloggerb.provider", file))
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

        // Without an app that can handle the send, nothing happens and no message is shown.
        if (emailIntent.resolveActivity(packageManager) != null) {
            startActivity(emailIntent)
        }
    }

    private fun requestBatteryOptimizationExemption() {
        val pkg = packageName
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager

        // A missing PowerManager or an existing exemption skips the dialog.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
            MessageDialog.newInstance(
                BatteryOptimizationListener(pkg, this),
                getString(R.string.alert_battery_optimizations), null, getString(R.string.ok)
            ).show(supportFragmentManager, "Dialog")
        }
    }

    private fun showDragHint(view: View?) {
        // The guard is reset on click or dismiss. Only a click stores the flag that turns the drag
        // hint off for good.
        if (!dragHintShown && view != null) {
            dragHintShown = true
            val rect = Rect()
            view.getGlobalVisibleRect(rect)
            TapTargetView.showFor(
                this,
                TapTarget.forBounds(rect, getString(R.string.drag_and_drop_title), getString(R.string.drag_and_drop_message))
                    .cancelable(false).tintTarget(true).drawShadow(true).transparentTarget(true),
                object : TapTargetView.Listener() {
                    override fun onTargetClick(view: TapTargetView) {
                        super.onTargetClick(view)
                        dragHintShown = false
                        appPrefManager.setFlag("showDragAndDrop", false)
                    }

                    override fun onTargetDismissed(view: TapTargetView, userInitiated: Boolean) {
                        super.onTargetDismissed(view, userInitiated)
                        dragHintShown = false
                    }
                }
            )
        }
    }

    private fun showAutostartDialog() {
        // The alert is offered only when a specific vendor autostart screen resolves on this
        // device and the never-show-again box was not ticked earlier. Any failure in the lookup or
        // the launch is swallowed.
        if (!appPrefManager.getFlag("hideXiaomiDialog")) {
            try {
                val intent = Intent()
                intent.setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
                val list = packageManager.queryIntentActivities(intent, 0)
                if (list.size > 0) {
                    showAlert(
                        message = getString(R.string.xiaomi_security_alert),
                        negativeText = getString(R.string.no),
                        positiveText = getString(R.string.yes),
                        checkboxText = getString(R.string.never_show_again),
                        onPositive = {
                            try {
                                startActivity(intent)
                            } catch (e: Exception) {
                            }
                        },
                        onCheckbox = {
                            appPrefManager.setFlag("hideXiaomiDialog", true)
                        }
                    )
                }
            } catch (e: Exception) {
            }
        }
    }
    // endregion

    // region Registration
    private fun startRegistration() {
        // Registration cannot start until the configuration is finalized. The alert only informs
        // and opens nothing.
        if (!settingManager.isConfigFinalized()) {
            showAlert(
                message = getString(R.string.error_config_not_finalized)
            )
            return
        }

        // registrationMode 1 skips the choice and uses type 0. Otherwise the two-item dialog
        // passes the tapped index, 0 or 1.
        if (settingManager.registrationMode == 1) {
            startRegistrationType(0)
            return
        }

        val dialog = ChoiceDialog(
            object : DialogListener {
                override fun onItemSelected(which: Int) {
                    startRegistrationType(which)
                }

                override fun onCancel() {}
                override fun onNegative() {}
                override fun onPositive() {}
            },
            getString(R.string.dialog_registration_choice),
            getString(R.string.cancel),
            arrayOf(getString(R.string.registration_type1), getString(R.string.registration_type2)),
            null,
        )
        // An error while showing the dialog is swallowed, and registration then simply does not
        // start.
        try {
            dialog.show(supportFragmentManager, "Dialog")
        } catch (e: Exception) {
        }
    }

    private fun startRegistrationType(type: Int) {
        // Above Android 10 background location is needed as well as fine location. Without them
        // only the location dialog appears.
        if (hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        ) {
            registrationType = type

            // trackMode 0 goes straight to the track dialog without fetching a config. Otherwise
            // BLE support, Bluetooth permissions and location services are checked, and the config
            // fetch runs first. lbxReceiver opens the dialog when the reply comes in.
            if (settingManager.trackMode == 0) {
                showTrackDialog()
                return
            }

            if (!isBleSupported(applicationContext)) {
                val dialog = MessageDialog.newInstance(null, getString(R.string.ble_not_supported), null, getString(R.string.ok))
                dialog.show(supportFragmentManager, "Dialog")
                return
            }

            if (!checkBluetoothPermissions() || !checkLocationServices()) return
            startConfigFetch()
            return
        }
        showLocationRequiredDialog()
    }

    private fun confirmStop() {
        // Confirming flips the drawer items at once. The screen's buttons and list change later,
        // when the state update reports that registration ended.
        val dialog = MessageDialog.newInstance(
            object : DialogListener {
                override fun onItemSelected(which: Int) {}
                override fun onCancel() {}
                override fun onNegative() {}
                override fun onPositive() {
                    binding.navView.menu.findItem(R.id.nav_stop).setVisible(false)
                    binding.navView.menu.findItem(R.id.nav_start).setVisible(true)
                    stopService()
                }
            },
            getString(R.string.dialog_stop_registration),
            getString(R.string.cancel),
            getString(R.string.end2)
        )
        dialog.show(supportFragmentManager, "Dialog")
    }
    // endregion

    // region Activity Results
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Every result is first offered to the barcode parser. A scan with contents is handled on
        // a later main-thread message, after this method returns.
        val wl = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (wl != null && wl.contents != null) {
            mainHandler.post { handleScannedCode(wl) }
        }
        // Code 100 from SensorActivity: the new alarm config is sent to the service, and the card
        // for the matching device id gets the config's display name.
        if (requestCode == 100 && resultCode == 100) {
            val configStr = intent!!.getStringExtra("alarmConfig")
            val config: ConfigData? = if (configStr != null) Json.decodeFromString<ConfigData>(configStr) else null
            val id = intent.getIntExtra("deviceId", 0)
            sendNewConfig(config)
            val pos = if (adapter != null) adapter!!.itemCount else 0
            if (pos < 0) {
                return
            }
            // Update the name shown for the device whose config changed
            var i = 0
            // Walks positions from 0 and stops at the first card with the device id, at a null
            // item, or once position pos has been checked. The matching card is redrawn with
            // notifyItemChanged.
            while (true) {
                if (adapter == null) {
                    return
                }
                val np = adapter!!.getItem(i) ?: return
                if (np.id == id) {
                    np.name = "" + config?.displayName()
                    adapter?.notifyItemChanged(i)
                    return
                }
                if (i == pos) {
                    break
                }
                i++
            }
        }
    }

    private fun handleScannedCode(wl: IntentResult) {
        try {
            val formatContents = wl.contents
            // A plain integer is taken as the device id as it is.
            if (formatContents!!.toIntOrNull() != null) {
                selectDeviceById(formatContents.toInt())
                return
            }
            val df = formatContents.split(" ")
            // Otherwise the text must be exactly a listed model and a number separated by one
            // space. For example, "LB-512 123" gives 50000123, "LB-509 123" gives 10000123, and
            // any other listed model keeps 123. A number that does not parse throws and is
            // swallowed.
            if (df.size == 2 && DeviceType.models.contains(df[0])) {
                // LB-512 and LB-509 serials are offset into their own id ranges
                val id: Int
                if (df[0] == "LB-512") {
                    id = Integer.parseInt(df[1]) + 50000000
                } else {
                    if (df[0] != "LB-509") {
                        id = df[1].toInt()
                    } else {
                        id = Integer.parseInt(df[1]) + 10000000
                    }
                }
                // Nothing opens when there is no state or no measurement with this id.
                selectDeviceById(id)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Only the positive button acts. It opens the system request to exempt this package from
     * battery optimization, and a failure to launch it is swallowed.
     */
    private class BatteryOptimizationListener(private val packageName: String, private val activity: MainActivity) : DialogListener {

        override fun onItemSelected(which: Int) {
        }

        override fun onCancel() {
        }

        override fun onNegative() {
        }

        @SuppressLint("BatteryLife")
        override fun onPositive() {
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:$packageName")
                activity.startActivity(intent)
            } catch (e: Exception) {
            }
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first. Only with the drawer closed does it leave the screen.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Called only for configuration changes this activity handles itself, and the list data is
     * refreshed for them.
     */
    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        applyConnectionState(connectionState, configuration)
    }

    /**
     * Status shared across the process, written from the UI thread and from the monitor thread.
     * The values outlive this activity and are read by other screens through the accessors.
     */
    companion object {

        @JvmField
        var connectionState: ConnectionState? = null
        private var lastStatusTimestamp: Long = 0
        private var lbxReady = false
        /**
         * Starts as true and keeps that value until the first status from the service or state
         * listener arrives.
         */
        private var connected = true

        /**
         * Lets other screens send a name command to the service without an instance of this
         * activity. The helpers below do the same for their commands.
         */
        fun sendName(context: Context, name: String?) {
            val intent = Intent(context, StoreDataService::class.java)
            intent.putExtra("command", "name")
            intent.putExtra("name", name)
            context.startService(intent)
        }

        fun isConnected(): Boolean {
            return connected
        }

        fun getLastStatusTimestamp(): Long {
            return lastStatusTimestamp
        }

        @JvmStatic
        fun requestConfigId(context: Context) {
            val intent = Intent(context, StoreDataService::class.java)
            intent.putExtra("command", "configId")
            context.startService(intent)
        }

        @JvmStatic
        fun requestLogId(context: Context) {
            val intent = Intent(context, StoreDataService::class.java)
            intent.putExtra("command", "logId")
            context.startService(intent)
        }

        @JvmStatic
        fun requestLogVersion(context: Context) {
            val intent = Intent(context, StoreDataService::class.java)
            intent.putExtra("command", "logVersion")
            context.startService(intent)
        }

        fun isLbxReady(): Boolean {
            return lbxReady
        }

        fun setConnected(value: Boolean) {
            connected = value
        }

        fun setLastStatusTimestamp(value: Long) {
            lastStatusTimestamp = value
        }

        fun setLbxReady(value: Boolean) {
            lbxReady = value
        }
    }

    // endregion

    private fun setBluetoothScanning(enable: Boolean) {
        // Does nothing without fine location or, from Android 12, without BLUETOOTH_SCAN. A
        // missing adapter or LE scanner also makes it a no-op. Starting uses low-power mode and
        // the filters from StatsCalculator. Stopping passes the same callback object, which is how
        // the scanner identifies the scan to stop.
        if (hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            val bluetoothManager = this.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val bluetoothAdapter = bluetoothManager?.adapter

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                if (enable) {
                    val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
                    bluetoothAdapter?.bluetoothLeScanner?.startScan(StatsCalculator.scanFilters(), settings, scanCallback)
                } else {
                    bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
                }
            }
        }
    }

    /**
     * The stored list is read by showTrackDialog the next time it opens.
     */
    private fun assignCars(list: List<String>) {
        cars = list
    }

    private fun assignRoutes(list: List<String>) {
        routes = list
    }

    private fun assignCouriers(list: List<String>) {
        couriers = list
    }

    private fun onSelectedItemChanged(item: SelectedItem?) {
        // A null item is passed on as index -1. Updates that arrive during a drag are dropped and
        // not replayed afterwards.
        if (!dragging) {
            adapter?.setSelectedItem(item?.index() ?: -1)
        }
    }

    private fun onDataSelected(data: SelectedData?) {
        if (!dragging) {
            adapter?.setSelectedData(data?.index() ?: -1)
        }
    }

    private fun onDeviceFound(op: Device) {
        // Ignore devices already found in this search
        if (foundDevices.any { it.id == op.id }) {
            return
        }
        binding.content.buttonNearbyDevices.visibility = View.GONE
        // The cap counts the stored devices of the known models. A new device is kept only when
        // that count plus one is at most 30: with 29 stored it is added, with 30 it is dropped.
        if (dataDBHelper.getDevicesByTypes(DeviceType.models).size + 1 <= 30) {
            foundDevices.add(op)
            // The overlay text is rebuilt from the whole found list, so the user sees the count
            // and names grow during the search.
            updateLoadingText(
                getString(R.string.searching_devices) + "\n" +
                        getString(R.string.search_time, scanDurationMs / 1000) +
                        "\n\n" + getString(R.string.founded_devices) + " (" + foundDevices.size + ")\n" + buildDeviceListText()
            )
            // A kept device is recorded twice: its id in settings and the device itself in the
            // database.
            settingManager.addDeviceId(op.id)
            dataDBHelper.saveDevice(op)
        }
    }

    private fun startSearchTimer(): Job {

        // Shows the overlay, clears earlier results, starts the scan and waits scanDurationMs on
        // the IO dispatcher, then stops, lists the results and hides the overlay. The end button
        // cancels this job, which interrupts the delay so the code after it never runs. The button
        // therefore does the same stop, list and hide itself.
        return lifecycleScope.launch {
            showLoadingWithButton(
                getString(R.string.searching_devices) + "\n" +
                        getString(R.string.search_time, scanDurationMs / 1000),
                getString(R.string.end2)
            ) {
                searchJob?.cancel()
                // Cleared so that a later search finds no finished job to cancel.
                searchJob = null
                setBluetoothScanning(false)
                showFoundDevices()
                hideLoading()
            }

            // Cleared before scanning starts, so devices from the previous search are not counted
            // as duplicates.
            foundDevices.clear()
            withContext(Dispatchers.IO) {
                setBluetoothScanning(true)
                delay(scanDurationMs)
            }
            setBluetoothScanning(false)
            showFoundDevices()
            hideLoading()
        }
    }

    private fun filterNewDevices(list: ArrayList<Measurement>?): ArrayList<Measurement> {
        // When a list is given, placeholders are appended to that same list object, which is then
        // returned. With null, the result is a new empty list and no placeholders are added.
        // Example: stored devices 1, 2 and 3 with a measurement for 2 give that measurement plus
        // placeholders for 1 and 3.
        val result = list ?: ArrayList()

        // New Device List
        val filtered: MutableList<Device> = ArrayList()

        outer@ for (op in scannedDevices) {
            if (list != null) {
                for (np in list) {
                    if (np.id == op.id) {
                        continue@outer
                    }
                }
                filtered.add(op)
            }
        }
        // Add new measurements to list
        for (op in filtered) {
            // Placeholders are marked as coming from a scan, so openSensorIfReady refuses them.
            // They carry only id, name and model.
            val np = Measurement()
            np.setFromScan(true)
            np.id = op.id
            np.name = op.name
            np.deviceName = op.model
            result.add(np)
        }

        return result
    }

    private fun selectDeviceById(id: Int) {
        // Only the live state's measurements are searched, so placeholders and devices without a
        // measurement cannot be opened from a scanned code.
        if (connectionState == null || connectionState!!.measurements() == null) {
            return
        }

        var deviceToOpen: Measurement? = null
        for (np in connectionState!!.measurements()!!) {
            if (np.id == id) {
                deviceToOpen = np
                break
            }
        }

        if (deviceToOpen != null) {
            // Open sensor activity for this device
            openSensor(deviceToOpen)
        }
    }

    private fun openSensorIfReady(np: Measurement?) {
        // A null item or a scan-only placeholder is ignored. A real card opens only once the list
        // has faded fully in.
        if (np == null || np.isFromScan()) {
            return
        }
        if (binding.content.recyclerView.alpha == 1f) {
            openSensor(np)
        }
    }
}
