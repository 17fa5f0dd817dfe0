/*
 * Tests the report screens and the PDF report: the track list, its details and deletion, and the
 * send menu item. It also covers building a PDF for a time range, upgrading a version 9 database,
 * and the generator's summary figures and page breaks. Data is written straight through
 * ReportDatabase and DbRepository, or in one test by a running registration. Each PDF is checked
 * by pulling the drawn text strings and the page count out of the raw file. Static ReportDatabase
 * caches and MainActivity.connectionState are reset around every test so state does not carry
 * over.
 */
package pl.draterel.store_logger

import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.draterel.store_logger.activities.MainActivity
import pl.draterel.store_logger.activities.ReportActivity
import pl.draterel.store_logger.activities.ReportsActivity
import pl.draterel.store_logger.activities.ReportsDetailActivity
import pl.draterel.store_logger.manager.StoreDataService
import stubs.pdf.StandInPdfDocument
import unnamed.ConnectionState
import unnamed.DataPoint
import unnamed.DbRepository
import unnamed.Device
import unnamed.LocationInfo
import unnamed.Measurement
import unnamed.PdfReportGenerator
import unnamed.Report
import unnamed.ReportDatabase
import unnamed.StatsCalculator
import unnamed.Track
import unnamed.TrackAction
import unnamed.TrackEvent
import java.io.File
import java.util.Locale
import kotlin.math.exp
import kotlin.math.ln

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInPdfDocument::class])
class ReportsTest {
    private val app = testApp
    private val db = ReportDatabase(app)
    /**
     * The current time in whole seconds, the unit every track and reading timestamp uses here.
     */
    private val now = (System.currentTimeMillis() / 1000).toInt()

    @Before
    fun setUp() {
        // lastTimestamps and removedFlags live on the ReportDatabase companion and outlive a
        // single test. They are cleared so values from earlier tests are never reused.
        ReportDatabase.lastTimestamps.clear()
        ReportDatabase.removedFlags.clear()
        forgetFileProviderFolders()
    }

    @After
    fun tearDown() {
        MainActivity.connectionState = null
    }

    /**
     * Inserts a track, sets its end (by default the same as its start), and reads it back as the
     * last track. Callers get the stored record with both timestamps.
     */
    private fun track(car: String, start: Int, end: Int = start): Track {
        db.updateTrackEnd(db.insertTrack(car, "R", "Jan", start).id, end)
        return db.getLastTrack()
    }

    /** A temperature and humidity logger seen on [track], with readings every minute. */
    private fun fridge(track: Track, temperatures: List<Float>, from: Int) {
        // The limits 2 and 8 form the temperature alarm band that the PDF is expected to print as
        // 2.0°C and 8.0°C.
        val device = Device().apply { deviceId = 1001; name = "Fridge"; typeName = "LB-510"; deviceType = 1; alarmTemperatureLow1 = 2f; alarmTemperatureHigh1 = 8f }
        db.saveDevice(device)
        db.saveTrackDevice(track.id, device)
        db.saveMeasurements(Measurement().apply {
            id = 1001; name = "Fridge"; type = 1; count = temperatures.size; step = 60
            // One timestamp per value, 60 s apart starting at from, matching step.
            timestamps = IntArray(count) { from + it * 60 }
            this.temperatures = temperatures.toFloatArray()
            // Humidity rises by 1 per reading from 50, so four readings give 50 to 53.
            humidities = FloatArray(count) { 50f + it }
        })
    }

    /**
     * Reads the PDF as ISO-8859-1 so every byte maps to one char, and collects each string drawn
     * with Tj. Three-digit octal escapes become chars again (\260 is 176, the degree sign), and
     * escaped parentheses are unescaped.
     */
    private fun pdfTexts(file: File) = Regex("""\((.*?)\) Tj""").findAll(file.readText(Charsets.ISO_8859_1))
        .map { m -> m.groupValues[1].replace(Regex("""\\([0-7]{3})""")) { it.groupValues[1].toInt(8).toChar().toString() }.replace("\\(", "(").replace("\\)", ")") }
        .toList()

    /**
     * Takes the number in the first /Count entry of the file as the page count.
     */
    private fun pageCount(file: File) = Regex("""/Count (\d+)""").find(file.readText(Charsets.ISO_8859_1))!!.groupValues[1].toInt()

    /**
     * Returns the last AlertDialog still showing among the activity's dialog fragments, so the
     * newest confirmation is the one clicked.
     */
    private fun FragmentActivity.dialog() =
        supportFragmentManager.fragments.filterIsInstance<DialogFragment>().mapNotNull { it.dialog as? AlertDialog }.last { it.isShowing }

    /**
     * The list adapter is set only after the screen is built, so the helper waits for it before
     * returning.
     */
    private fun reportsScreen() = Robolectric.buildActivity(ReportsActivity::class.java).setup().visible().get().also { screen ->
        waitFor { screen.findViewById<ListView>(R.id.listViewReports).adapter != null }
    }

    /**
     * With no tracks the empty text is visible. With two tracks the newest start comes first, and
     * clicking it opens the details with the track passed as JSON.
     */
    @Test
    fun tracksNewestFirstOpenTheirDetails() {
        val empty = reportsScreen()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.textViewEmpty).visibility)

        track("Old", now - 7200, now - 3600)
        track("New", now - 600)
        val screen = reportsScreen()
        val list = screen.findViewById<ListView>(R.id.listViewReports)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.textViewEmpty).visibility)
        assertEquals(listOf("New", "Old"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Track).car })
        shadowOf(list).performItemClick(0)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(ReportsDetailActivity::class.java.name, next.component!!.className)
        assertEquals("New", Json.decodeFromString<Track>(next.getStringExtra("track")!!).car)
    }

    @Test
    fun deleteAsksThenRemovesTheTrack() {
        track("Old", now - 7200, now - 3600)
        track("New", now - 600)
        val screen = reportsScreen()
        val list = screen.findViewById<ListView>(R.id.listViewReports)
        fun deleteFirst(answer: Int) {
            // The last TextView of a row is its delete control; clicking it opens a confirmation
            // dialog.
            textViews(list.adapter.getView(0, null, list)).last().performClick()
            idleMain()
            screen.dialog().getButton(answer).performClick()
            idleMain()
        }
        // Declining keeps both tracks. Confirming deletes the first row, which is the newest
        // track, so only the older one remains.
        deleteFirst(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(2, db.getTracks(null).size)
        deleteFirst(AlertDialog.BUTTON_POSITIVE)
        waitFor { list.adapter.count == 1 }
        assertEquals(listOf("Old"), db.getTracks(null).map { it.car })
    }

    /**
     * The send item shows only when an address is set and no registration is active. After each
     * change the menu is invalidated and the looper idled so it is rebuilt.
     */
    @Test
    fun sendItemNeedsAnAddressAndNoRegistration() {
        val screen = reportsScreen()
        val menu = screen.findViewById<Toolbar>(R.id.action_bar).menu
        assertFalse(menu.findItem(R.id.nav_send_lbx).isVisible)
        screen.settingManager.lbxAddress = "localhost:8080"
        screen.invalidateOptionsMenu()
        idleMain()
        assertTrue(menu.findItem(R.id.nav_send_lbx).isVisible)
        MainActivity.connectionState = ConnectionState().apply { active = true }
        screen.invalidateOptionsMenu()
        idleMain()
        assertFalse(menu.findItem(R.id.nav_send_lbx).isVisible)
    }

    /**
     * A long press on a report opens a range dialog. Accepting it starts ReportActivity with the
     * report name and the track's own start and end.
     */
    @Test
    fun detailsListTheTrackReportsAndAskForTheRange() {
        val track = track("Van", now - 3600, now - 60)
        // A single reading on a whole minute, 1800 s before now, inside the track.
        fridge(track, listOf(4f), now - now % 60 - 1800)
        val details = Robolectric.buildActivity(ReportsDetailActivity::class.java,
            Intent(app, ReportsDetailActivity::class.java).putExtra("track", Json.encodeToString(track))).setup().get()
        val list = details.findViewById<ListView>(R.id.listViewReports)
        assertEquals(listOf("Fridge"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Report).name })
        list.adapter.getView(0, null, list).performLongClick()
        idleMain()
        details.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        val next = shadowOf(details).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, next.component!!.className)
        assertEquals("Fridge", next.getStringExtra("reportName"))
        assertEquals(track.timestampStart, next.getIntExtra("startTimestamp", 0))
        assertEquals(now - 60, next.getIntExtra("endTimestamp", 0))
    }

    /**
     * Opens ReportActivity for a name and range, and waits for the VIEW intent it sends through
     * the file provider. The PDF is the file in filesDir/temp whose name matches the URI's last
     * path segment, and it is deleted when the JVM exits.
     */
    private fun report(start: Int, end: Int, name: String = "Fridge"): File {
        val screen = Robolectric.buildActivity(ReportActivity::class.java, Intent(app, ReportActivity::class.java)
            .putExtra("reportName", name).putExtra("startTimestamp", start).putExtra("endTimestamp", end)).setup().get()
        var viewer: Intent? = null
        waitFor { viewer = shadowOf(screen).nextStartedActivity; viewer != null }
        assertEquals(Intent.ACTION_VIEW, viewer!!.action)
        assertEquals("pl.draterel.transloggerb.provider", viewer!!.data!!.authority)
        return File(app.filesDir, "temp").listFiles()!!.single { it.name == viewer!!.data!!.lastPathSegment }.also { it.deleteOnExit() }
    }

    @Test
    fun reportBuildsThePdfOfTheRange() {
        val track = track("WX 1", now - 7200, now - 60)
        // Readings start on a whole minute 3000 s before now, inside the track that began 7200 s
        // ago.
        val from = now - now % 60 - 3000
        // Values 1, 4, 9 and 5 give a minimum of 1.0, a maximum of 9.0 and a mean of 19 / 4 =
        // 4.75, printed as 4.8°C. Two readings, 1 and 9, lie outside 2 to 8.
        fridge(track, listOf(1f, 4f, 9f, 5f), from)
        val events = DbRepository(app)
        events.addPickup(TrackEvent(track.id, 1001, TrackAction.PICKUP, "Warehouse", from))
        events.addDelivery(TrackEvent(track.id, 1001, TrackAction.DELIVERY, "Pharmacy", from + 300))

        val texts = pdfTexts(report(track.timestampStart, track.timestampEnd))
        for (expected in listOf("WX 1", "Fridge", "Warehouse", "Pharmacy", "2.0°C", "8.0°C", "1.0°C", "9.0°C", "4.8°C", "50.0%", "53.0%", "2:00")) {
            assertTrue("$expected in $texts", expected in texts)
        }
        // A 50 s window with no readings must print the no_data string exactly three times.
        val empty = pdfTexts(report(now - 100, now - 50))
        assertTrue(empty.toString(), empty.count { it == app.getString(R.string.no_data) } == 3)
    }

    /**
     * A real registration stores the station's pressure. The PDF for it must print the logger's
     * own pressure limits, 990 and 1030.
     */
    @Test
    fun pressureReportShowsTheLoggersLimits() {
        prepareBluetooth()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Robolectric.buildService(StoreDataService::class.java).create().get().start()
        val station = logger(3, "LB-512", "Station").apply { pressure = 1013.2f; pressureLow = 990f; pressureHigh = 1030f }
        advertiseUntil(station) { db.getMeasurements("Station", station.id, 4, 0, Int.MAX_VALUE).isNotEmpty() }
        // The range from 0 to a minute ahead covers every reading stored during the registration.
        val texts = pdfTexts(report(0, now + 60, "Station"))
        assertTrue(texts.toString(), "990.0 hPa" in texts && "1030.0 hPa" in texts)
    }

    @Test
    fun olderDatabaseIsUpgraded() {
        // Builds the file ReportDatabase opens in the current schema, then drops the later columns
        // so it matches version 9.
        val path = app.getDatabasePath("data.sqlite").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { old ->
            ReportDatabase(app).onCreate(old)
            // A version 9 file: without the columns that versions 10 to 17 add.
            mapOf(
                "device" to "inputTypes resultFlags alarmPressureLow alarmPressureHigh alarmBin1Time alarmBin2Time",
                "trackDevice" to "deviceTypeName temperature humidity inputTypes resultFlags tempAlarmLowExt1 tempAlarmHighExt1 " +
                    "tempAlarmLowExt2 tempAlarmHighExt2 pressureAlarmLow pressureAlarmHigh alarmBin1Time alarmBin2Time",
                "report" to "alarmPressureLow alarmPressureHigh alarmBin1Time alarmBin2Time",
            ).forEach { (table, columns) -> columns.split(" ").forEach { old.execSQL("ALTER TABLE $table DROP COLUMN $it") } }
            // Adds a measurement table under a quoted name, then one row ten minutes before now
            // with value 42 and step 60.
            old.execSQL("CREATE TABLE '1001_1_0' ('timestamp' integer, 'deviceId' integer, 'value' integer, 'step' integer, 'hide' integer DEFAULT 0, PRIMARY KEY (timestamp))")
            old.insert("'1001_1_0'", null, ContentValues().apply { put("timestamp", now - 600); put("deviceId", 1001); put("value", 42); put("step", 60) })
            // The report row uses the name "Fridge_1001", but after the upgrade it must be found
            // by the name "Fridge".
            old.insert("report", null, ContentValues().apply { put("name", "Fridge_1001"); put("deviceId", 1001); put("inputType", 1); put("inputPosition", 0); put("id", 1) })
            // Setting the file's version to 9 makes the next ReportDatabase open run its upgrade
            // from version 9.
            old.version = 9
        }
        val upgraded = ReportDatabase(app)
        upgraded.saveTrackDevice(1, Device().apply { deviceId = 1001; name = "Fridge"; typeName = "LB-500" })
        // The column that holds the device type name was dropped from trackDevice above. Reading
        // the type name back shows the upgrade has restored that column.
        assertEquals("LB-500", upgraded.getTrackDevicesByTrack(1).map { (it as Device).typeName }.single())
        assertEquals(1001, upgraded.getReportByName("Fridge").deviceId)
        assertEquals(listOf(42), upgraded.getMeasurements("Fridge", 1001, 1, 0, now).map { it.value.toInt() })
        // The stored 42 is printed as 4.2°C.
        assertTrue(pdfTexts(report(now - 3600, now)).contains("4.2°C"))
    }

    @Test
    fun generatorSummaryFiguresAndPageBreaks() {
        // Points are one minute apart starting at timestamp 100000, with values in tenths.
        fun points(values: List<Int>, type: Int) = values.mapIndexed { i, v ->
            DataPoint().apply { timestamp = 100000 + i * 60; value = v.toShort(); step = 60; inputType = type }
        }
        val temperatures = points(listOf(20, 40, 60, 100), 1)
        val report = Report().apply { name = "Box"; alarmTemperatureLow1 = 3f; alarmTemperatureHigh1 = 8f }
        fun generate(temperature: List<DataPoint>, pressure: List<DataPoint>, ext1: List<DataPoint> = emptyList(), ext2: List<DataPoint> = emptyList()) =
            PdfReportGenerator().generateReport(app, db, app.filesDir, null, report, "Box", 0, 1, LocationInfo(null), LocationInfo(null),
                false, temperature, ext1, ext2, emptyList<DataPoint>(), pressure, true)!!

        val small = generate(temperatures, emptyList())
        val texts = pdfTexts(small)
        // Values 20, 40, 60 and 100 in tenths are 2, 4, 6 and 10 °C. That gives a minimum of 2.0,
        // a maximum of 10.0 and a mean of 22 / 4 = 5.5.
        val kelvin = listOf(2.0, 4.0, 6.0, 10.0).map { it + 273.15 }
        // Mean kinetic temperature using 10000 K as activation energy over the gas constant. It
        // averages exp(-10000 / T) over the four kelvin values, divides 10000 by the negative log
        // of that average, and converts back to Celsius.
        val mkt = 10000.0 / -ln(kelvin.sumOf { exp(-10000.0 / it) } / 4) - 273.15
        assertEquals(mkt, StatsCalculator.instance.calculateMkt(temperatures), 1e-9)
        for (expected in listOf("2.0°C", "10.0°C", "5.5°C", String.format(Locale.getDefault(), "%.1f°C", mkt), "2:00")) {
            assertTrue("$expected in $texts", expected in texts)
        }
        // Four temperature rows and their summary fit on one page.
        assertEquals(1, pageCount(small))

        // A long table breaks onto new pages; four summary blocks push pressure onto its own page.
        assertEquals(3, pageCount(generate(points((0 until 80).map { 40 }, 1), emptyList())))
        // Temperature, pressure and both extra temperature inputs each get data here, giving the
        // four summary blocks that must span two pages.
        val blocks = generate(temperatures, points(listOf(10130), 4), points(listOf(50), 5), points(listOf(60), 6))
        assertEquals(2, pageCount(blocks))
    }
}
