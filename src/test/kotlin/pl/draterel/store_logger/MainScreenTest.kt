/*
 * Exercises the main screen and the screens it opens under Robolectric. The tests cover the setup
 * prompt and settings, the app password, starting and stopping a registration, the sensor grid,
 * code scanning and search-and-add. They also cover the devices, alarms, status and map screens,
 * log mailing, the Bluetooth item, startup prompts and the back key. Tests seed state through the
 * static MainActivity.connectionState, the StateListenerRegistry singleton, shared preferences and
 * a ReportDatabase, then check started activities, toasts, dialogs and recorded service intents.
 * setUp resets static state and tearDown clears the connection state, since both outlive a test.
 */
package pl.draterel.store_logger

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import pl.draterel.store_logger.activities.AlarmsActivity
import pl.draterel.store_logger.activities.DevicesActivity
import pl.draterel.store_logger.activities.MainActivity
import pl.draterel.store_logger.activities.MapsActivity
import pl.draterel.store_logger.activities.PlotView
import pl.draterel.store_logger.activities.SensorActivity
import pl.draterel.store_logger.activities.SettingsActivity
import pl.draterel.store_logger.activities.StatusActivity
import pl.draterel.store_logger.adapters.DataRecyclerViewAdapter
import pl.draterel.store_logger.manager.StoreDataService
import stubs.logger.StandInLogger
import unnamed.AlarmNotifier
import unnamed.AlarmType
import unnamed.ConfigData
import unnamed.ConnectionState
import unnamed.Device
import unnamed.Log
import unnamed.Measurement
import unnamed.PasswordManager
import unnamed.Prefs
import unnamed.ReportDatabase
import unnamed.StateListenerRegistry
import unnamed.Track
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = ApplicationProvider.getApplicationContext<StoreLoggerApp>()
    /**
     * Opened on the application context, so devices and GPS points saved here are what the screens
     * read.
     */
    private val db = ReportDatabase(app)

    @Before
    fun setUp() {
        // Every test starts with Bluetooth on, location enabled and BLE supported, but without the
        // location and scan permissions that grantLocation adds.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // A static collection lives as long as the test process, so it is emptied before each
        // test.
        ReportDatabase.removedFlags.clear()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        forgetFileProviderFolders()
    }

    @After
    fun tearDown() {
        MainActivity.connectionState = null
    }

    private fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
    )

    /**
     * configFinalized is always written and the pairs only when given; settings(true, "trackMode"
     * to 0) stores true and 0, and commit makes both visible at once.
     */
    private fun settings(finalized: Boolean = true, vararg ints: Pair<String, Int>) {
        val editor = app.getSharedPreferences(Prefs.getFileName(), Context.MODE_PRIVATE).edit().putBoolean("configFinalized", finalized)
        for ((key, value) in ints) editor.putInt(key, value)
        editor.commit()
    }

    private fun mainController() = Robolectric.buildActivity(MainActivity::class.java).setup().visible()

    /**
     * Idles the main looper after setup so that work the screen posts while starting has run.
     */
    private fun main(): MainActivity = mainController().get().also { idleMain() }

    private fun MainActivity.menu(id: Int) = onNavigationItemSelected(findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))

    /**
     * Returns only showing dialogs owned by dialog fragments, in the fragment manager's order, so
     * last() is the newest one added.
     */
    private fun FragmentActivity.dialogs() = supportFragmentManager.fragments.filterIsInstance<DialogFragment>().mapNotNull { it.dialog }.filter { it.isShowing }

    /**
     * Throws NoSuchElementException when no showing dialog has that exact text, which is how a
     * missing dialog fails a test.
     */
    private fun FragmentActivity.dialogSaying(text: Int) =
        dialogs().last { d -> textViews(d.window!!.decorView).any { it.text == getString(text) } } as AlertDialog

    /**
     * Also covers dialogs shown straight from an AlertDialog.Builder, such as showAlert's, which
     * the fragment-based helpers above do not see.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun alertText(dialog: AlertDialog) = textViews(dialog.window!!.decorView).joinToString("\n") { it.text }

    /**
     * Pops recorded starts and skips the status and id polls the screens send on their own. A
     * queue of getStatus then start returns start, and getStatus alone returns null. Skipped
     * intents are consumed.
     */
    private fun startedService(): Intent? {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return null
            if (intent.getStringExtra("command") !in listOf("getStatus", "configId", "logId", "logVersion")) return intent
        }
    }

    /**
     * One reading at temperature 4.5 with humidity at Measurement.INVALID_HIGH, stamped now in
     * epoch seconds.
     */
    private fun measurement(id: Int, name: String) = Measurement().apply {
        this.id = id
        this.name = name
        deviceName = "LB-500"
        count = 1
        temperatures = floatArrayOf(4.5f)
        humidities = floatArrayOf(Measurement.INVALID_HIGH)
        timestamp = (System.currentTimeMillis() / 1000).toInt()
    }

    /**
     * An active registration on car WX 1 and route R1, with the given sensors and alarm flag.
     */
    private fun active(vararg measurements: Measurement, alarm: Boolean = false) = ConnectionState().apply {
        active = true
        setTrack(Track().apply { car = "WX 1"; route = "R1" })
        setDevices(arrayListOf(*measurements))
        setAlarmActive(alarm)
    }

    private fun stored(id: Int, name: String) = db.saveDevice(Device().apply { deviceId = id; this.name = name; typeName = "LB-500" })

    @Test
    fun setupPromptOpensSettingsThatFinalizeTheConfiguration() {
        settings(finalized = false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Without a finalized configuration, the empty layout is the prompt, and tapping it opens
        // SettingsActivity.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyLayout).visibility)
        main.findViewById<View>(R.id.emptyLayout).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, next).setup().get()
        screen.findViewById<EditText>(R.id.editLbxAddress).setText("localhost:8080")
        screen.findViewById<EditText>(R.id.editLbxKey).setText("key")
        // Positions are stored as they stand: track mode 1, address mode 3, and the ticked box as
        // addressInput 1, as the assertions below show.
        screen.findViewById<Spinner>(R.id.spinnerTrackMode).setSelection(1)
        screen.findViewById<Spinner>(R.id.spinnerAddressMode).setSelection(3)
        screen.findViewById<CheckBox>(R.id.checkAddressInput).isChecked = true
        screen.findViewById<View>(R.id.buttonSaveSettings).performClick()
        assertTrue(screen.isFinishing)
        val saved = Prefs(app)
        assertTrue(saved.isConfigFinalized())
        assertEquals("localhost:8080", saved.lbxAddress)
        assertEquals(1, saved.trackMode)
        assertEquals(3, saved.addressMode)
        assertEquals(1, saved.addressInput)
        // The screen's own settings object sees the saved prefs at once, but the empty layout is
        // refreshed only on resume, hence pause and resume.
        assertTrue(main.settingManager.isConfigFinalized())
        controller.pause().resume()
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyLayout).visibility)
    }

    @Test
    fun appPasswordGuardsSettingsAndAlarms() {
        PasswordManager(app).setPassword("1234")
        val main = main()
        // For each guarded item, the wrong password is tried first and the right one second.
        for ((item, screen) in listOf(R.id.nav_settings to SettingsActivity::class.java, R.id.nav_alarms to AlarmsActivity::class.java)) {
            for (typed in listOf("0000", "1234")) {
                main.menu(item)
                idleMain()
                // The password dialog is the newest fragment.
                val dialog = main.supportFragmentManager.fragments.last() as DialogFragment
                dialog.dialog!!.window!!.decorView.let { root ->
                    (findEditText(root) as EditText).setText(typed)
                }
                (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                idleMain()
            }
            // The right password shows no toast of its own, so the latest toast is still the
            // rejection.
            assertEquals(app.getString(R.string.alert_password_incorrect), ShadowToast.getTextOfLatestToast())
            // nextStartedActivity pops one start: the screen opened once, and the null that
            // follows shows the wrong password opened nothing.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
            assertNull(shadowOf(main).nextStartedActivity)
        }
    }

    /**
     * Depth-first search that returns the first EditText, or null when the tree has none.
     */
    private fun findEditText(root: View): View? = when (root) {
        is EditText -> root
        is android.view.ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findEditText(root.getChildAt(it)) }
        else -> null
    }

    @Test
    fun startAsksTheTypeThenTheTrackAndStartsTheService() {
        grantLocation()
        // Mode 0 values give the typed form, so its fields are EditTexts tagged car, route and
        // courier by TrackDialog.
        settings(true, "trackMode" to 0, "registrationMode" to 0)
        val main = main()
        main.menu(R.id.nav_start)
        idleMain()
        // The first dialog is a list, and the test picks the item at position 1 before the track
        // form opens.
        main.dialogs().last().let { (it as AlertDialog).listView.performItemClick(null, 1, 1) }
        idleMain()
        val form = main.dialogs().last() as AlertDialog
        form.window!!.decorView.findViewWithTag<EditText>("car").setText("WX 1")
        form.window!!.decorView.findViewWithTag<EditText>("route").setText("R1")
        form.window!!.decorView.findViewWithTag<EditText>("courier").setText("Jan")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        val start = startedService()!!
        assertEquals("start", start.getStringExtra("command"))
        assertEquals("WX 1", start.getStringExtra("car"))
        assertEquals("R1", start.getStringExtra("route"))
        assertEquals("Jan", start.getStringExtra("courier"))
        // Only a positive timestamp is checked, since the start defaults to the moment the form
        // was made.
        assertTrue(start.getLongExtra("timestampStart", 0) > 0)
    }

    @Test
    fun startNeedsAFinalizedConfiguration() {
        settings(finalized = false)
        val main = main()
        main.menu(R.id.nav_start)
        idleMain()
        // Refused before any service command, with only the not-finalized alert shown.
        assertTrue(alertText(latestAlert()).contains(main.getString(R.string.error_config_not_finalized)))
        assertNull(startedService())
    }

    @Test
    fun startNeedsTheLocation() {
        // Location is enabled in setUp but its permission is never granted here, so the start asks
        // for it and goes no further.
        settings(true, "registrationMode" to 1)
        val main = main()
        main.menu(R.id.nav_start)
        idleMain()
        assertNotNull(main.dialogSaying(R.string.dialog_location_required))
        assertNull(startedService())
    }

    @Test
    fun stopAsksFirstAndTheAlarmButtonTurnsTheAlarmOff() {
        MainActivity.connectionState = active(measurement(1001, "A"), alarm = true)
        val controller = mainController()
        val main = controller.get().also { idleMain() }
        // The stop button is clicked only after a status carrying the alarm has been posted to the
        // running screen.
        StateListenerRegistry.getInstance().postStatus(active(measurement(1001, "A"), alarm = true))
        idleMain()
        main.findViewById<View>(R.id.buttonStop).performClick()
        // With the alarm on, the stop button sends alarm-off, not stop.
        assertEquals("alarm-off", startedService()!!.getStringExtra("command"))
        main.menu(R.id.nav_stop)
        idleMain()
        val confirm = main.dialogSaying(R.string.dialog_stop_registration)
        // Declining the confirmation must send nothing; only the positive answer sends stop.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMain()
        assertNull(startedService())
        main.menu(R.id.nav_stop)
        idleMain()
        main.dialogSaying(R.string.dialog_stop_registration).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals("stop", startedService()!!.getStringExtra("command"))

        // The link monitor ends when the registration stops, though it is active again at once,
        // and when the screen is destroyed.
        fun monitor() = ReflectionHelpers.getField<Thread>(main, "connectionThread").also { assertNotNull(it) }
        val first = monitor()
        // An inactive status followed by an active one must replace the monitor thread, leaving
        // two threads to check.
        StateListenerRegistry.getInstance().postStatus(ConnectionState())
        StateListenerRegistry.getInstance().postStatus(active(measurement(1001, "A")))
        idleMain()
        val second = monitor()
        controller.destroy()
        for (thread in listOf(first, second)) {
            // Each thread gets three seconds to end after the screen is destroyed.
            thread.join(3000)
            assertFalse(thread.isAlive)
        }
    }

    @Test
    fun gridShowsLiveAndStoredSensorsAndOpensOne() {
        stored(1001, "Live")
        stored(1002, "Stored")
        MainActivity.connectionState = active(measurement(1001, "Live"))
        val main = main()
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = grid.adapter as DataRecyclerViewAdapter
        // The list fills asynchronously, so the test waits for both the live sensor and the
        // stored-only one.
        waitFor { adapter.itemCount == 2 }
        assertEquals(listOf(1001, 1002), (0 until 2).map { adapter.getItem(it)!!.id })
        // The entry known only from the database reports isFromScan() as true.
        assertTrue(adapter.getItem(1)!!.isFromScan())
        // RecyclerView creates child views only after a measure and layout pass.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1600)

        // Tapping the stored-only sensor opens nothing; the live one opens SensorActivity with its
        // Measurement as JSON in "data".
        grid.getChildAt(1).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        grid.getChildAt(0).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(SensorActivity::class.java.name, open.component!!.className)
        assertEquals(1001, Json.decodeFromString<Measurement>(open.getStringExtra("data")!!).id)

        // The moved order persists: a new adapter given 1001 then 1002 lists 1002 first.
        adapter.moveItem(main, 0, 1)
        val again = DataRecyclerViewAdapter {}
        again.setData(main, arrayListOf(measurement(1001, "Live"), measurement(1002, "Stored")))
        assertEquals(1002, again.getItem(0)!!.id)

        val config = ConfigData().apply { deviceId = 1001; name = "Renamed" }
        // A result with code 100 and a new ConfigData must send a new-config command and also
        // rename the grid entry.
        shadowOf(main).receiveResult(open, 100, Intent().putExtra("alarmConfig", Json.encodeToString(config)).putExtra("deviceId", 1001))
        val command = startedService()!!
        assertEquals("new-config", command.getStringExtra("command"))
        assertEquals("Renamed", Json.decodeFromString<ConfigData>(command.getStringExtra("config")!!).name)
        assertEquals("Renamed", (0 until adapter.itemCount).map { adapter.getItem(it)!! }.single { it.id == 1001 }.name)
    }

    @Test
    fun scannedCodeOpensThatSensor() {
        val cart = StandInLogger(app, "00:00:00:00:00:05", "LB-509L", 123, "Cart")
        val limited = Device.readMeasurement(cart.payload(), cart.address, -60, true)!!
        MainActivity.connectionState = active(measurement(50000123, "Pallet"), measurement(1001, "Box"), limited)
        val main = main()
        StateListenerRegistry.getInstance().postStatus(MainActivity.connectionState)
        idleMain()
        main.findViewById<View>(R.id.buttonSearch).performClick()
        val scan = shadowOf(main).nextStartedActivity
        // The search button starts the barcode capture screen, and its answers are fed back as
        // activity results.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.component!!.className)
        // Each code is paired with the id it should open, or null for none. A non-numeric serial
        // and an unknown model open nothing. "LB-512 123" opens 50000123, and a bare "1001" opens
        // that id.
        for ((code, opened) in listOf("LB-512 12x" to null, "LB-777 123" to null, "LB-512 123" to 50000123, "1001" to 1001, "LB-509L 123" to limited.id)) {
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
            idleMain()
            val next = shadowOf(main).nextStartedActivity
            // The code is the assertion message, so a failure names its case.
            assertEquals(code, opened, next?.let { Json.decodeFromString<Measurement>(it.getStringExtra("data")!!).id })
        }
    }

    /**
     * Confirms the first alert and waits until a BLE scan is registered. It then lets the loggers
     * advertise, ends the search from the progress alert and returns the result alert.
     */
    private fun searchAndAdd(main: MainActivity, vararg loggers: StandInLogger): AlertDialog {
        main.findViewById<View>(R.id.buttonSearchAndAdd).performClick()
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner)
        waitFor { scanner.scanCallbacks.isNotEmpty() }
        val progress = latestAlert()
        loggers.forEach { it.advertise() }
        idleMain()
        progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        return latestAlert()
    }

    @Test
    fun searchAndAddStoresTheFoundSensors() {
        grantLocation()
        settings(true, "searchAndAddMode" to 1)
        val controller = mainController()
        val main = controller.get()
        // The button is shown once the stored devices have been read off the main thread.
        waitFor { main.findViewById<View>(R.id.buttonNearbyDevices).visibility == View.VISIBLE }
        // An inactive state is posted to the screen before the search starts.
        StateListenerRegistry.getInstance().postStatus(ConnectionState())
        idleMain()
        val found = searchAndAdd(main, StandInLogger(app, "00:00:00:00:00:01", "LB-500", 11, "North"), StandInLogger(app, "00:00:00:00:00:02", "LB-509", 12, "South"))
        // The result alert lists the found names, numbered by position.
        assertTrue(alertText(found), alertText(found).contains("01. North") && alertText(found).contains("02. South"))
        // Stored ids follow the model: LB-500 serial 11 stays 11, and LB-509 serial 12 becomes
        // 10000012.
        assertEquals(listOf(11, 10000012), db.getDevicesByTypes(unnamed.DeviceType.models).map { it.deviceId }.sorted())
        // Once sensors are stored, the nearby-devices button hides again.
        assertEquals(View.GONE, main.findViewById<View>(R.id.buttonNearbyDevices).visibility)

        // Leaving the screen during a search stops its scan.
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner)
        main.findViewById<View>(R.id.buttonSearchAndAdd).performClick()
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { scanner.scanCallbacks.isNotEmpty() }
        controller.destroy()
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun searchAndAddStopsAtThirtyStoredSensors() {
        grantLocation()
        settings(true, "searchAndAddMode" to 1)
        (1..30).forEach { stored(it, "S$it") }
        val main = main()
        StateListenerRegistry.getInstance().postStatus(ConnectionState())
        idleMain()
        // With 30 sensors already stored, the 31st one found is not added.
        searchAndAdd(main, StandInLogger(app, "00:00:00:00:00:31", "LB-500", 31, "Extra"))
        assertEquals(30, db.getDevicesByTypes(unnamed.DeviceType.models).size)
    }

    @Test
    fun devicesScreenSendsBlockRestoreAndName() {
        stored(1001, "Kept")
        stored(1002, "Gone")
        // A removed device stays listed and offers restore instead of block.
        db.removeDevice(db.getDeviceById(1002))
        val screen = Robolectric.buildActivity(DevicesActivity::class.java).setup().visible().get()
        val list = screen.findViewById<ListView>(R.id.listViewDevices)
        assertEquals(2, list.adapter.count)
        fun row(i: Int) = list.adapter.getView(i, null, list)
        // Buttons are found by label inside a freshly built row view.
        fun click(i: Int, label: Int) = textViews(row(i)).first { it.text == app.getString(label) }.performClick()
        click(0, R.string.block)
        // Each action becomes a service command carrying the device id.
        startedService()!!.let { assertEquals("block" to 1001, it.getStringExtra("command") to it.getIntExtra("deviceId", 0)) }
        click(1, R.string.restore)
        startedService()!!.let { assertEquals("restore" to 1002, it.getStringExtra("command") to it.getIntExtra("deviceId", 0)) }
        click(0, R.string.rename)
        val dialog = latestAlert()
        (findEditText(dialog.window!!.decorView) as EditText).setText("Front")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        // The text typed in the rename dialog is sent as a name command.
        startedService()!!.let { assertEquals("name" to "Front", it.getStringExtra("command") to it.getStringExtra("name")) }
    }

    @Test
    fun alarmsScreenSetsTypesAndDelay() {
        val screen = Robolectric.buildActivity(AlarmsActivity::class.java).setup().get()
        val boxes = textViews(screen.window.decorView).filterIsInstance<CheckBox>()
        // Nine alarm types, all enabled by default.
        assertEquals(9, boxes.size)
        assertTrue(boxes.all { it.isChecked })
        // Unticking box 3 disables only AlarmType 3, and type 4 is unaffected.
        boxes[3].performClick()
        assertFalse(AlarmType(app, 3).enabled)
        assertTrue(AlarmType(app, 4).enabled)
        screen.findViewById<Spinner>(R.id.spinnerAlarmDelay).setSelection(3)
        idleMain()
        // Delay spinner position 3 is stored as a delay of 5.
        assertEquals(5, AlarmNotifier.getAlarmDelay(app))
    }

    @Test
    fun statusScreenShowsLinkAndRegistration() {
        MainActivity.connectionState = active(measurement(1, "A"), measurement(2, "B"))
        // setConnected is static state, set back to true at the end so later tests are unaffected.
        MainActivity.setConnected(false)
        val text = Robolectric.buildActivity(StatusActivity::class.java).setup().get().findViewById<TextView>(R.id.textViewStatus).text
        assertTrue(text.toString(), text.contains(app.getString(R.string.status_lbx, app.getString(R.string.disconnected))))
        assertTrue(text.contains(app.getString(R.string.status_registration, app.getString(R.string.active))))
        assertTrue(text.contains(app.getString(R.string.status_sensors, 2)))
        MainActivity.setConnected(true)
    }

    @Test
    fun mapShowsTheTrackRoute() {
        val now = (System.currentTimeMillis() / 1000).toInt()
        // Three points about 100 seconds old; Location.time is in milliseconds, hence the * 1000L.
        for ((i, lat) in listOf(52.0, 52.1, 52.2).withIndex()) {
            db.saveGpsPoint(1, android.location.Location("gps").apply { latitude = lat; longitude = 21.0; time = (now - 100 + i) * 1000L })
        }
        // A point 5000 seconds old falls before the track start at now - 200 and must not be
        // drawn.
        db.saveGpsPoint(1, android.location.Location("gps").apply { latitude = 50.0; longitude = 19.0; time = (now - 5000) * 1000L })
        MainActivity.connectionState = active().apply { setTrack(Track().apply { timestampStart = now - 200; timestampEnd = now - 200 }) }
        val main = main()
        shadowOf(main).clickMenuItem(R.id.nav_map)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(MapsActivity::class.java.name, next.component!!.className)
        val map = Robolectric.buildActivity(MapsActivity::class.java, next).setup().get()
        // The plot's second coordinates are the latitudes, so only the three recent points appear,
        // in time order.
        assertEquals(listOf(52.0, 52.1, 52.2), map.findViewById<PlotView>(R.id.plotView).points.map { it.second })
    }

    @Test
    fun sendLogsZipsTheLogsForEmail() {
        // With no log folder, the menu item only shows the no_logs toast.
        File(app.filesDir, "logs").deleteRecursively()
        val main = main()
        main.menu(R.id.nav_log)
        assertEquals(app.getString(R.string.no_logs), ShadowToast.getTextOfLatestToast())
        Log.info("a line to send")
        // Registers an app that answers multi-attachment message/rfc822 sends, so an email screen
        // can be started.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Compose" }
        })
        main.menu(R.id.nav_log)
        val email = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.action)
        // One zip is attached through the FileProvider, and the zip file itself is written under
        // filesDir/temp.
        val uri = email.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.single()
        assertEquals("pl.draterel.transloggerb.provider", uri.authority)
        assertTrue(File(app.filesDir, "temp/logs.zip").length() > 0)
    }

    @Test
    fun bluetoothItemShowsWhileBluetoothIsOff() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Bluetooth is switched off here, after setUp turned it on.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        val main = main()
        val item = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.nav_bt)
        assertTrue(item.isVisible)
        main.onOptionsItemSelected(item)
        // The item asks the system to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).nextStartedActivity.action)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        // With the adapter on, the state-change broadcast lets the screen hide the item.
        main.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idleMain()
        assertFalse(item.isVisible)
    }

    @Test
    fun batteryAndAutostartPrompts() {
        // Registering this settings screen makes the autostart prompt appear on launch.
        val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(miui)
        shadowOf(app.packageManager).addIntentFilterForActivity(miui, android.content.IntentFilter())
        var main = main()
        val autostart = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { alertText(it).contains(main.getString(R.string.xiaomi_security_alert)) }
        assertTrue(alertText(autostart).contains(main.getString(R.string.xiaomi_security_alert)))
        // Ticking the box and answering no still records the choice, since showAlert runs
        // onCheckbox on the negative button too.
        textViews(autostart.window!!.decorView).filterIsInstance<CheckBox>().single().performClick()
        autostart.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMain()
        // The battery prompt follows the autostart prompt and asks to ignore battery optimizations
        // for this package.
        main.dialogSaying(R.string.alert_battery_optimizations).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        val battery = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:" + app.packageName, battery.dataString)

        // ShadowDialog is reset so only the second launch's dialogs are checked, and the ticked
        // box keeps the autostart prompt away.
        ShadowDialog.reset()
        main = main()
        assertTrue(ShadowDialog.getShownDialogs().none { it is AlertDialog && alertText(it).contains(main.getString(R.string.xiaomi_security_alert)) })
    }

    @Test
    fun backClosesAnOpenDrawerInsteadOfLeaving() {
        val main = main()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Without a registration, start shows and stop hides.
        assertTrue(menu.findItem(R.id.nav_start).isVisible)
        assertFalse(menu.findItem(R.id.nav_stop).isVisible)
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START, false)
        // Back with the drawer open closes the drawer and keeps the screen; on a fresh screen,
        // back finishes the activity.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        val closed = main()
        closed.onBackPressed()
        assertTrue(closed.isFinishing)
    }
}
