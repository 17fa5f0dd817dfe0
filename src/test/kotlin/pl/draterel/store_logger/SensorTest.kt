/*
 * Exercises the single-sensor screen (SensorActivity) under Robolectric: the readings, the channel
 * rows, the settings form and its validation, closing with unsaved edits, the range input filter,
 * recording events, archive sync, device passwords, the graphs and live refresh. Most tests either
 * seed MainActivity.connectionState with fabricated Measurement objects and open the screen with
 * the reading serialized as JSON under "data", or start a real StoreDataService with advertising
 * loggers. Commands the screen sends to the service are taken from Robolectric's queue of started
 * services and fed to onStartCommand by hand.
 */
package pl.draterel.store_logger

import android.content.Context
import android.content.Intent
import android.text.SpannedString
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.draterel.store_logger.activities.GraphActivity
import pl.draterel.store_logger.activities.MainActivity
import pl.draterel.store_logger.activities.PlotView
import pl.draterel.store_logger.activities.SensorActivity
import pl.draterel.store_logger.manager.StoreDataService
import unnamed.ConfigData
import unnamed.ConnectionState
import unnamed.DbRepository
import unnamed.Device
import unnamed.DeviceError
import unnamed.LbxConfig
import unnamed.Measurement
import unnamed.Prefs
import unnamed.ReportDatabase
import unnamed.Track
import unnamed.TrackAction
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SensorTest {
    /**
     * Timestamps in these tests are Unix seconds, so `now` is cut from milliseconds to an Int.
     */
    private val app = testApp
    private val now = (System.currentTimeMillis() / 1000).toInt()

    @Before
    fun setUp() = prepareBluetooth()

    @After
    fun tearDown() {
        MainActivity.connectionState = null
    }

    /**
     * Builds one single-channel reading taken 300 seconds before `now`; kind becomes 1 only for
     * models starting with "LB-509", so the twin in the first test differs from the default
     * "LB-500" reading.
     */
    private fun reading(id: Int = 1001, model: String = "LB-500", name: String = "Box") = Measurement().apply {
        this.id = id
        this.name = name
        deviceName = model
        kind = if (model.startsWith("LB-509")) 1 else 0
        address = "00:11:22:33:00:01"
        count = 1
        temperatures = floatArrayOf(4.5f)
        humidities = floatArrayOf(55f)
        timestamp = now - 300
        interval = 60000
        batteryLevel = 0.85f
        rssi = -70
    }

    /**
     * Installs an active connection state with track id 1 and the given readings, then opens the
     * screen for the first reading. The later database checks use track id 1 as well.
     */
    private fun open(m: Measurement, vararg others: Measurement): SensorActivity {
        MainActivity.connectionState = ConnectionState().apply {
            active = true
            setTrack(Track().apply { id = 1 })
            setDevices(arrayListOf(m, *others))
        }
        // visible() attaches the window so dialogs and toasts work, and idleMain() runs whatever
        // the screen posted while starting.
        return Robolectric.buildActivity(SensorActivity::class.java, intentFor(m)).setup().visible().get().also { idleMain() }
    }

    private fun intentFor(m: Measurement) = Intent(app, SensorActivity::class.java).putExtra("data", Json.encodeToString(m))

    private fun SensorActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only AlertDialogs that are showing count, so dialogs that were dismissed but are still held
     * by the fragment manager are ignored.
     */
    private fun FragmentActivity.dialogs() =
        supportFragmentManager.fragments.filterIsInstance<DialogFragment>().mapNotNull { it.dialog as? AlertDialog }.filter { it.isShowing }

    /**
     * True when some showing dialog holds a text view whose whole text equals the given text; a
     * partial match is not enough.
     */
    private fun FragmentActivity.says(text: String) = dialogs().any { d -> textViews(d.window!!.decorView).any { it.text.toString() == text } }

    /**
     * Clicks the given AlertDialog button, such as BUTTON_POSITIVE, and idles the main looper so
     * the click handler's work finishes before the test goes on.
     */
    private fun AlertDialog.answer(button: Int) {
        getButton(button).performClick()
        idleMain()
    }

    /**
     * Takes intents off the queue of started services and skips the routine "getStatus",
     * "configId", "logId" and "logVersion" commands. It returns the first other command, or null
     * once the queue is empty. The skipped intents are used up.
     */
    private fun startedCommand(): Intent? {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return null
            if (intent.getStringExtra("command") !in listOf("getStatus", "configId", "logId", "logVersion")) return intent
        }
    }

    @Test
    fun statusCardsShowTheReading() {
        // Two readings in the connection state are expected to add the moreThanOneWireless error
        // to the first one's error card; the low-battery flag is expected to colour the 85%
        // battery text with recording_delivery.
        val low = reading().apply { lowBattery = true }
        val twin = reading(id = 10001001, model = "LB-509", name = "Twin")
        val screen = open(low, twin)
        assertEquals("4.5", screen.text(R.id.textViewData))
        assertEquals("85%", screen.text(R.id.textViewBattery))
        assertEquals(ContextCompat.getColor(app, R.color.recording_delivery), screen.findViewById<TextView>(R.id.textViewBattery).currentTextColor)
        assertEquals("-70 dBm", screen.text(R.id.textViewRssi))
        // The reading is 300 seconds old, and the test expects the text to begin with secAgo
        // formatted with 5 and to be coloured red.
        assertTrue(screen.text(R.id.textViewLastSeen).startsWith(app.getString(R.string.secAgo, 5)))
        assertEquals(ContextCompat.getColor(app, R.color.red), screen.findViewById<TextView>(R.id.textViewLastSeen).currentTextColor)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.cardViewErrors).visibility)
        assertTrue(screen.text(R.id.textViewErrors).contains(app.getString(R.string.moreThanOneWireless)))

        // With one reading only, the wireless error is gone, while the INVALID_LOW temperature
        // shows "-" and the LO alarm text.
        val broken = open(reading().apply { temperatures = floatArrayOf(Measurement.INVALID_LOW) })
        assertEquals("-", broken.text(R.id.textViewData))
        assertTrue(broken.text(R.id.textViewErrors).contains(app.getString(R.string.aldert_error_LO)))
        assertFalse(broken.text(R.id.textViewErrors).contains(app.getString(R.string.moreThanOneWireless)))
    }

    @Test
    fun channelRowsFollowTheModelAndTheCheckboxes() {
        val plain = open(reading())
        assertEquals(View.GONE, plain.binding.sensorT2.root.visibility)
        assertEquals(View.GONE, plain.findViewById<View>(R.id.textViewChannels).visibility)

        // Type 2 with mask 0b010011 is expected to show T1, T2 and E1 and hide T3, T4 and E2.
        // Ticking the checkbox tagged "102" then shows T3, and because that change is unsaved the
        // save bar appears.
        val multi = open(reading(model = "LB-533").apply { type = 2; channelMask = 0b010011 })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE),
            listOf(multi.binding.sensorT1, multi.binding.sensorT2, multi.binding.sensorT3, multi.binding.sensorT4).map { it.root.visibility })
        assertEquals(View.VISIBLE, multi.binding.layoutE1.visibility)
        assertEquals(View.GONE, multi.binding.layoutE2.visibility)
        assertEquals("T3", multi.binding.sensorT3.textViewTitle.text.toString())
        multi.binding.layoutChannels.findViewWithTag<CheckBox>("102").performClick()
        assertEquals(View.VISIBLE, multi.binding.sensorT3.root.visibility)
        assertEquals(View.VISIBLE, multi.binding.linearSave.visibility)
    }

    @Test
    fun screenShowsTheLoggersStateAndASaveKeepsTheSettingsNotEdited() {
        // A real service and main screen are needed here: the saved settings go to the logger as a
        // "new-config" command, and the screen's result passes through MainActivity.
        val service = Robolectric.buildService(StoreDataService::class.java).create().get()
        service.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val box = logger(1, "LB-510", "Box").attach().apply {
            humidity = 50f; alarmDelay = 5; alarmRepeat = 10; bleInterval = 120; humidityLow = 30; humidityHigh = 70; channelMask = 0xC1
            lowLimits[0] = 2f; highLimits[0] = 8f; lowLimits[2] = -5f
            errors += DeviceError.NO_CAL; conversionTimes[0] = 120; inputDuty[1] = 40
        }
        // Advertising repeats until the main screen lists exactly this logger, so measurements()
        // then holds a single entry.
        advertiseUntil(box) { shown() == setOf(box.id) }
        val open = intentFor(MainActivity.connectionState!!.measurements()!!.single())
        // The main screen starts the sensor screen for request code 100, so the result can be
        // handed back to it below.
        main.startActivityForResult(open, 100)
        val screen = Robolectric.buildActivity(SensorActivity::class.java, open).setup().get()
        val b = screen.binding
        // Delay 5, repeat 10 and interval 120 are expected to land on spinner positions 2, 3 and
        // 3. Only the first channel's high limit is checked among the channel limits.
        assertEquals(listOf(2, 3, 3), listOf(b.spinnerAlarmDelay, b.spinnerAlarmRepeat, b.spinnerBleInterval).map { it.selectedItemPosition })
        assertEquals(listOf("30", "70", "2", "8", "-5"), listOf(b.editTextHumidityMin, b.editTextHumidityMax, b.sensorT1.editTextMin, b.sensorT1.editTextMax, b.sensorT3.editTextMin).map { it.text.toString() })
        assertEquals(listOf(true, false), listOf("100", "101").map { b.layoutChannels.findViewWithTag<CheckBox>(it).isChecked })
        assertEquals(View.GONE, b.linearSave.visibility)
        assertTrue(screen.text(R.id.textViewErrors).startsWith(app.getString(R.string.aldert_error_NO_CAL_LOW)))
        // The first argument is the failure message, so a mismatch prints the whole version text,
        // which must list the conversion time and both input duties.
        assertTrue(screen.text(R.id.textViewVersion), listOf("C1: 120ms", "E: 0%/40%").all { it in screen.text(R.id.textViewVersion) })

        // Only the alarm delay changes, to the position ConfigData gives for 15; the rest of the
        // save must leave every other setting as it was.
        b.spinnerAlarmDelay.setSelection(ConfigData.indexOf(15))
        idleMain()
        assertEquals(View.VISIBLE, b.linearSave.visibility)
        b.buttonSave.performClick()
        idleMain()
        screen.dialogs().single().answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(screen.isFinishing)
        assertEquals(100, shadowOf(screen).resultCode)
        // Services started while saving are drained, so that after MainActivity handles the result
        // the next non-status command is the "new-config" one.
        while (shadowOf(app).nextStartedService != null) continue
        shadowOf(main).receiveResult(open, 100, shadowOf(screen).resultIntent)
        service.onStartCommand(startedCommand()!!.also { assertEquals("new-config", it.getStringExtra("command")) }, 0, 2)
        waitFor { box.alarmDelay == 15 }
        // Every setting that was not edited must keep its value on the logger after the new
        // configuration is applied.
        assertEquals(listOf(10, 120, 30, 70, 0xC1, 60), listOf(box.alarmRepeat, box.bleInterval, box.humidityLow, box.humidityHigh, box.channelMask, box.intervalSeconds))
        assertEquals(listOf(2f, 8f, -5f, "Box"), listOf(box.lowLimits[0], box.highLimits[0], box.lowLimits[2], box.name))
    }

    @Test
    fun validationRefusesEachFaultWithItsMessage() {
        // A stored device named "Taken" assigned to track 1 is expected to block that name, even
        // typed in lower case.
        ReportDatabase(app).apply {
            saveDevice(Device().apply { deviceId = 7; name = "Taken"; typeName = "LB-500" })
            saveTrackDevice(1, getDeviceById(7))
        }
        val screen = open(reading(), reading(id = 1002, name = "Other"))
        val b = screen.binding
        // Applies one change, then expects validateInput to fail and the latest toast to be
        // exactly the given message.
        fun SensorActivity.refused(message: Int, change: () -> Unit) {
            change()
            assertFalse(validateInput())
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        assertTrue(screen.validateInput())
        // Each change first puts back the field broken by the step before, so only one fault is
        // present at a time and each message can be pinned to its own fault.
        screen.refused(R.string.mandatoryMinLimit) { b.sensorT1.editTextMin.setText("") }
        screen.refused(R.string.mandatoryMaxLimit) { b.sensorT1.editTextMin.setText("2"); b.sensorT1.editTextMax.setText("") }
        screen.refused(R.string.mandatoryMinTemperature) { b.sensorT1.editTextMax.setText("8"); b.editTextHumidityMin.setText("") }
        // Humidity min "0" repairs the previous fault, and a T1 min of 9 above the max of 8 is
        // expected to give the range message.
        screen.refused(R.string.validation_numerical_range) { b.editTextHumidityMin.setText("0"); b.sensorT1.editTextMin.setText("9") }
        screen.refused(R.string.nameAssignedTrack) { b.sensorT1.editTextMin.setText("2"); b.editTextName.setText("taken") }
        screen.refused(R.string.nameNotEmpty) { b.editTextName.setText("") }
        // "Other" is the name of the second reading in the connection state, so it counts as
        // existing.
        screen.refused(R.string.nameExisting) { b.editTextName.setText("Other") }
        b.editTextName.setText("Box 2")
        assertTrue(screen.validateInput())

        // Type 2 brings in the E inputs, and E1 must be filled.
        val inputs = open(reading().apply { type = 2 })
        inputs.refused(R.string.mandatoryELimit) { inputs.binding.editTextE1.setText("") }
        // E2 is not required and a humidity of "-" passes the filter: both keep their defaults.
        inputs.binding.editTextE1.setText("5")
        inputs.binding.editTextE2.setText("")
        assertTrue(inputs.validateInput())
        val humid = open(reading().apply { type = 1 })
        humid.binding.editTextHumidityMin.setText("-")
        assertTrue(humid.validateInput())
    }

    @Test
    fun closingWithChangesAsksToSave() {
        // With no edits, finish() goes ahead at once.
        val screen = open(reading())
        screen.finish()
        assertTrue(screen.isFinishing)

        val edited = open(reading())
        edited.binding.editTextName.setText("Changed")
        // After an edit, finish() is held back until the save question is answered; declining
        // leaves result code 0.
        edited.finish()
        idleMain()
        assertFalse(edited.isFinishing)
        assertTrue(edited.says(app.getString(R.string.dialog_saveButNotExit)))
        edited.dialogs().single().answer(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(edited.isFinishing)
        assertEquals(0, shadowOf(edited).resultCode)
    }

    @Test
    fun rangeFilterBranches() {
        // Calls follow InputFilter.filter: null accepts the typed text, "" drops it, and other
        // text replaces it.
        val filter = SensorActivity.RangeInputFilter(-40, 125)
        fun type(current: String, typed: String) = filter.filter(typed, 0, typed.length, SpannedString(current), current.length, current.length)
        // A lone minus sign on an empty field is let through as "-", since it can start a negative
        // number.
        assertEquals("-", type("", "-"))
        // "121" and "-39" lie within -40..125 and are accepted; "126" and "-41" fall outside it
        // and are dropped.
        assertNull(type("12", "1"))
        assertNull(type("-3", "9"))
        assertEquals("", type("12", "6"))
        assertEquals("", type("-4", "1"))
        // "05" is refused even though 5 is in range, and "1x" is refused as not a number.
        assertEquals("", type("0", "5"))
        assertEquals("", type("1", "x"))
        // Deleting the "1" of "10" under (1, 9999) would leave 0: the "1" stays.
        val limits = SensorActivity.RangeInputFilter(1, 9999)
        assertEquals("1", limits.filter("", 0, 0, SpannedString("10"), 0, 1).toString())
        assertTrue(filter.isInRange(125.0, -40.0, 0.0))
    }

    @Test
    fun recordingPickupDeliveryAndContinue() {
        // These three preferences are expected to turn on the recording card, with the address
        // chosen from a list at pickup and typed in at delivery; the address list comes from the
        // stub LBX config file.
        app.getSharedPreferences(Prefs.getFileName(), Context.MODE_PRIVATE).edit()
            .putInt("recordingMode", 1).putInt("addressMode", 3).putInt("addressInput", 1).commit()
        LbxConfig.save(app, File("../stubs/lbx/config.json").readText())
        val screen = open(reading())
        val b = screen.binding
        assertEquals(View.VISIBLE, b.cardViewRecording.visibility)
        assertEquals(app.getString(R.string.recording_config_pickup), b.buttonRecording.text.toString())

        b.buttonRecording.performClick()
        idleMain()
        val pickup = screen.dialogs().single()
        // Position 1 of the spinner tagged "address" is expected to be "Warehouse".
        pickup.window!!.decorView.findViewWithTag<Spinner>("address").setSelection(1)
        pickup.answer(AlertDialog.BUTTON_POSITIVE)
        val events = DbRepository(app)
        // A pickup event for track 1 and device 1001 starts recording; the button then offers
        // delivery.
        assertEquals("Warehouse", events.getEvent(1, 1001, TrackAction.PICKUP)!!.getAddress())
        assertTrue(events.isRecording(1, 1001))
        assertEquals("Warehouse", b.textViewAddressStart2.text.toString())
        assertEquals(app.getString(R.string.recording_config_delivery), b.buttonRecording.text.toString())

        b.buttonRecording.performClick()
        idleMain()
        val delivery = screen.dialogs().single()
        delivery.window!!.decorView.findViewWithTag<EditText>("name").setText("Pharmacy 12")
        delivery.answer(AlertDialog.BUTTON_POSITIVE)
        // Delivery stores the typed address, ends recording, marks the device finished and shows
        // the continue button.
        assertEquals("Pharmacy 12", events.getEvent(1, 1001, TrackAction.DELIVERY)!!.getAddress())
        assertFalse(events.isRecording(1, 1001))
        assertTrue(events.isFinished(1, 1001))
        assertEquals("Pharmacy 12", b.textViewAddressStop2.text.toString())
        assertEquals(View.VISIBLE, b.buttonRecordingContinue.visibility)

        b.buttonRecordingContinue.performClick()
        idleMain()
        // Confirming continue is expected to restart recording on the same track and device.
        screen.dialogs().single().answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(events.isRecording(1, 1001))
        assertEquals(View.VISIBLE, b.buttonRecording.visibility)
    }

    /**
     * Drains every queued service intent first, so the command returned after the sync click is
     * the screen's "getArchiveData" request.
     */
    private fun syncRequest(screen: SensorActivity): Intent {
        while (shadowOf(app).nextStartedService != null) continue
        screen.binding.buttonSync.performClick()
        return startedCommand()!!.also { assertEquals("getArchiveData", it.getStringExtra("command")) }
    }

    @Test
    fun archiveErrorsAndTheStoredSyncTime() {
        val service = Robolectric.buildService(StoreDataService::class.java).create().get()
        service.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // archiveError = 2 makes the logger refuse the archive read, which the screen is expected
        // to report as not supported.
        val box = logger(1, name = "Box").attach().apply { archiveError = 2 }
        advertiseUntil(box) { shown() == setOf(box.id) }
        val screen = Robolectric.buildActivity(SensorActivity::class.java, intentFor(MainActivity.connectionState!!.measurements()!!.single())).setup().get()
        val first = syncRequest(screen)
        // Before any successful sync, the request starts from timestamp 0.
        assertEquals(0, first.getIntExtra("timestampStart", -1))
        service.onStartCommand(first, 0, 2)
        waitFor { screen.says(app.getString(R.string.errorNotSupported)) }

        box.archiveError = null
        // Each onStartCommand call gets its own start id: 2, then 3.
        service.onStartCommand(syncRequest(screen), 0, 3)
        waitFor { screen.says(app.getString(R.string.aldert_alertNoDeviceDetectedProximity)) }
        // After a completed sync, the next request must start after the track's start and no later
        // than now, so the sync time has been stored.
        val next = syncRequest(screen).getIntExtra("timestampStart", 0)
        assertTrue(next in (MainActivity.connectionState!!.track()!!.timestampStart + 1)..(System.currentTimeMillis() / 1000).toInt())
    }

    @Test
    fun devicePasswordUnlocksAndChanges() {
        val service = Robolectric.buildService(StoreDataService::class.java).create().get()
        service.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Only the first logger is locked, so the password button shows only on its screen.
        val locked = logger(1, name = "Locked").attach().apply { locked = true; password = "123456" }
        val open = logger(2, model = "LB-509", name = "Open").attach()
        advertiseUntil(locked, open) { shown().size == 2 }
        fun screen(id: Int) = Robolectric.buildActivity(SensorActivity::class.java,
            intentFor(MainActivity.connectionState!!.measurements()!!.single { it.id == id })).setup().visible().get()

        val lockedScreen = screen(locked.id)
        assertEquals(View.VISIBLE, lockedScreen.binding.buttonPassword.visibility)
        lockedScreen.binding.buttonPassword.performClick()
        idleMain()
        val ask = lockedScreen.dialogs().single()
        textViews(ask.window!!.decorView).filterIsInstance<EditText>().single().setText("123456")
        ask.answer(AlertDialog.BUTTON_POSITIVE)
        // Entering the right password closes the screen, and the loop sends every queued command
        // to the service until the logger reports unlocked.
        assertTrue(lockedScreen.isFinishing)
        while (true) {
            val command = startedCommand() ?: break
            service.onStartCommand(command, 0, 2)
        }
        waitFor { !locked.locked }

        val openScreen = screen(open.id)
        val item = openScreen.findViewById<Toolbar>(R.id.action_bar).menu.findItem(R.id.sensor_password)
        // Each pair must be refused with its own toast: a password shorter than 6 characters, then
        // two entries that differ.
        for ((first, second, message) in listOf(
            Triple("abc", "abc", app.getString(R.string.invalidPassword, 6)),
            Triple("abcdef", "abcdeg", app.getString(R.string.passwordsNotMatch)),
        )) {
            openScreen.onOptionsItemSelected(item)
            idleMain()
            // last() takes the newest showing dialog in case an earlier password dialog is still
            // listed.
            val change = openScreen.dialogs().last()
            val fields = textViews(change.window!!.decorView).filterIsInstance<EditText>()
            fields[0].setText(first)
            fields[1].setText(second)
            change.answer(AlertDialog.BUTTON_POSITIVE)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // Commands queued so far are drained, so the next one must be the "ble-password-change"
        // that the valid change sends.
        while (shadowOf(app).nextStartedService != null) continue
        openScreen.onOptionsItemSelected(item)
        idleMain()
        val change = openScreen.dialogs().last()
        textViews(change.window!!.decorView).filterIsInstance<EditText>().forEach { it.setText("abcdef") }
        change.answer(AlertDialog.BUTTON_POSITIVE)
        service.onStartCommand(startedCommand()!!.also { assertEquals("ble-password-change", it.getStringExtra("command")) }, 0, 3)
        waitFor { openScreen.says(app.getString(R.string.passwordSuccess)) }
        assertEquals("abcdef", open.password)
    }

    @Test
    fun graphShowsTemperatureAndHumidity() {
        val db = ReportDatabase(app)
        db.saveDevice(Device().apply { deviceId = 1001; name = "Box"; typeName = "LB-510"; deviceType = 1 })
        // start is cut back to a whole minute and then 10 minutes earlier; for example now = 1000
        // gives 1000 - 40 - 600 = 360, so the three samples fall at 360, 420 and 480.
        val start = now - now % 60 - 600
        db.saveMeasurements(reading().apply {
            type = 1
            count = 3
            timestamps = intArrayOf(start, start + 60, start + 120)
            temperatures = floatArrayOf(3f, 4f, 5f)
            humidities = floatArrayOf(50f, 51f, 52f)
        })
        val screen = open(reading().apply { type = 1 })
        // Clicking each card is expected to open GraphActivity, whose plot must hold exactly the
        // stored series in order.
        for ((card, values) in listOf(R.id.cardTemperature to listOf(3.0, 4.0, 5.0), R.id.cardViewHumidity to listOf(50.0, 51.0, 52.0))) {
            screen.findViewById<View>(card).performClick()
            val next = shadowOf(screen).nextStartedActivity
            assertEquals(GraphActivity::class.java.name, next.component!!.className)
            val graph = Robolectric.buildActivity(GraphActivity::class.java, next).setup().get()
            assertEquals(values, graph.findViewById<PlotView>(R.id.plotView).points.map { it.second })
        }
    }

    @Test
    fun screenRefreshesWhileOpen() {
        val service = Robolectric.buildService(StoreDataService::class.java).create().get()
        service.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The logger is not attached, and its first reading is expected to show as "20.0".
        val box = logger(1, name = "Box")
        advertiseUntil(box) { shown() == setOf(box.id) }
        val screen = Robolectric.buildActivity(SensorActivity::class.java, intentFor(MainActivity.connectionState!!.measurements()!!.single())).setup().get()
        assertEquals("20.0", screen.text(R.id.textViewData))
        box.temperature = 7.5f
        // Advertising continues until the open screen shows the new temperature, which proves it
        // refreshes without being reopened.
        advertiseUntil(box) { screen.text(R.id.textViewData) == "7.5" }
    }
}
