/*
 * Runs the whole registration flow under Robolectric. Each test builds the main screen, creates
 * and starts the data service, and lets simulated loggers advertise until a stated condition
 * holds. It then checks what reached the screen, the report database, the notification shadow and
 * the main looper. Service controllers are kept in a list so later steps can stop, restart,
 * destroy or inspect the newest service. MainActivity.connectionState is static and is cleared
 * after every test. Stored readings are compared as integers ten times the reading, so 4.5 is
 * checked as 45.
 */
package pl.draterel.store_logger

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import pl.draterel.store_logger.activities.MainActivity
import pl.draterel.store_logger.activities.SensorActivity
import pl.draterel.store_logger.manager.StoreDataService
import stubs.logger.StandInLogger
import unnamed.DbRepository
import unnamed.Measurement
import unnamed.ReportDatabase
import unnamed.TrackAction

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * JUnit makes a new instance of the class for every test, so each test gets its own db and
     * services list.
     */
    private val app = ApplicationProvider.getApplicationContext<StoreLoggerApp>()
    private val db = ReportDatabase(app)
    /**
     * Every service made through service() is added here, so services.last() is always the one the
     * test is currently driving.
     */
    private val services = mutableListOf<ServiceController<StoreDataService>>()

    @Before
    fun setUp() = prepareBluetooth()

    @After
    fun tearDown() {
        // connectionState is static on MainActivity; clearing it keeps one test's registration
        // from being seen by the next.
        MainActivity.connectionState = null
    }

    /**
     * Builds and creates the service without starting it, so the caller decides whether start()
     * runs. restartResumesTheTrack relies on a created service that is never started.
     */
    private fun service(): StoreDataService =
        Robolectric.buildService(StoreDataService::class.java).create().also { services += it }.get()


    /**
     * Covers one registration from start to stop. The fridge stays inside its limits, while the
     * freezer's 12 exceeds its high limit of 8, so only the freezer gets a notification.
     */
    @Test
    fun registrationFromStartToStop() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = service()
        service.start()
        val fridge = logger(1, "LB-510", "Fridge A").apply { humidity = 40f }
        val freezer = logger(2, name = "Freezer B").apply { temperature = 12f; highLimits[0] = 8f }
        // Both loggers must be shown on the main list before the info text and the adapter size
        // are read.
        advertiseUntil(fridge, freezer) { shown() == setOf(fridge.id, freezer.id) }
        val info = main.findViewById<TextView>(R.id.textViewInfo).text.toString()
        assertTrue(info, info.startsWith("WX 1234/R7"))
        assertEquals(2, main.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        // The freezer's first channel can be written after the logger is shown, so the test waits
        // for it in the database.
        waitFor { db.getMeasurements("Freezer B", freezer.id, 1, 0, Int.MAX_VALUE).isNotEmpty() }
        // Humidity 40 is expected on channel 3 as the single stored value 400.
        assertEquals(400, db.getMeasurements("Fridge A", fridge.id, 3, 0, Int.MAX_VALUE).single().value.toInt())

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        val titles = notifications.map { it.extras.getString("android.title") }
        assertTrue(titles.toString(), "Freezer B" in titles)
        assertFalse("Fridge A" in titles)

        // Stopping closes the track: it gets an end time later than its start. The fridge's
        // reports and its pickup and delivery events stay tied to that track id.
        service.command("stop")
        val track = db.getLastTrack()
        assertEquals("WX 1234", track.car)
        assertEquals("Jan", track.courier)
        assertTrue(track.timestampEnd > track.timestampStart)
        // The fridge reported both temperature and humidity, so its reports for this track are
        // expected on channels 1 and 3.
        assertEquals(listOf(1, 3), db.getReportsForTrack(track.id).map { (it as unnamed.Report) }.filter { it.name == "Fridge A" }.map { it.inputType }.sorted())
        val events = DbRepository(app)
        assertNotNull(events.getEvent(track.id, fridge.id, TrackAction.PICKUP))
        assertNotNull(events.getEvent(track.id, fridge.id, TrackAction.DELIVERY))
        // The shared connection state is expected to become null after stop, but not at once, so
        // the test waits for it.
        waitFor { MainActivity.connectionState == null }
    }

    /**
     * Three multi-channel models send several readings. Every channel must end up holding exactly
     * one distinct value, equal to ten times the reading.
     */
    @Test
    fun everyChannelOfTheMultiChannelModelsIsStored() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        service().start()
        val probes = logger(1, "LB-520", "Probes").apply { extTemperature1 = 4.5f; extTemperature2 = -18f }
        val multi = logger(2, "LB-533", "Multi").apply { extTemperature1 = 5f; extTemperature2 = 6.2f }
        val station = logger(3, "LB-512", "Station").apply {
            temperature = 21f; humidity = 45f; pressure = 1013.2f; extTemperature1 = 3f; extTemperature2 = 7f; input1 = true
        }
        advertiseUntil(probes, multi, station) { shown().size == 3 }
        // Expected value per channel number as the test queries them: -18 becomes -180 and 1013.2
        // becomes 10132. input1 true gives 1 on channel 7, while channel 8 holds 0.
        val expected = mapOf(
            probes to mapOf(5 to 45, 6 to -180),
            multi to mapOf(5 to 50, 6 to 62),
            station to mapOf(1 to 210, 3 to 450, 4 to 10132, 5 to 30, 6 to 70, 7 to 1, 8 to 0),
        )
        // singleOrNull over the set of stored values gives null while nothing is stored or while
        // two different values are. The map therefore equals expected only once every channel
        // holds exactly its one value.
        fun stored() = expected.mapValues { (l, channels) -> channels.mapValues { (input, _) ->
            db.getMeasurements(l.name, l.id, input, 0, Int.MAX_VALUE).map { it.value.toInt() }.toSet().singleOrNull() } }
        waitFor({ stored() }) { stored() == expected }
    }

    /**
     * Raises alarms from channels other than the built-in temperature: the probe reads 150, and
     * the station reads pressure 1100 with input1 true. The expected notifications carry entries
     * 5, 7 and 8 of alarm_types as their text.
     */
    @Test
    fun alarmsOfTheOtherChannelsAreRaisedAndCleared() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        service().start()
        val probes = logger(1, "LB-520", "Probes").apply { extTemperature1 = 150f; extTemperature2 = 5f }
        val station = logger(2, "LB-512", "Station").apply { pressure = 1100f; input1 = true }
        val types = app.resources.getStringArray(R.array.alarm_types)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Only notifications on the alarms channel count. Each is reduced to its title and text,
        // and collecting them into a set merges repeats.
        fun alarms() = notifications.allNotifications.filter { it.channelId == "alarms" }
            .map { it.extras.getString("android.title") to it.extras.getString("android.text") }.toSet()
        val raised = setOf("Probes" to types[5], "Station" to types[7], "Station" to types[8])
        advertiseUntil(probes, station) { alarms() == raised }
        // Several raises keep one alarm sound repeat pending.
        idleMain()
        // Reads the private watchdogHandler of the running service by reflection, so its queued
        // messages can be told apart from everything else on the main looper.
        val watchdog = ReflectionHelpers.getField<Handler>(services.last().get(), "watchdogHandler")
        // Walks the main looper's queue as a linked list, starting at its mMessages field and
        // following each message's next field until null.
        val queued = generateSequence(ReflectionHelpers.getField<Message?>(Looper.getMainLooper().queue, "mMessages")) { ReflectionHelpers.getField<Message?>(it, "next") }
        assertEquals(1, queued.count { it.target === watchdog })
        // Bringing the probe back to 20 clears only its alarm; the station's two alarms stay
        // raised.
        probes.extTemperature1 = 20f
        advertiseUntil(probes, station) { alarms() == raised - ("Probes" to types[5]) }
        // A new registration raises the input alarm again.
        services.last().get().command("stop")
        services.last().get().start()
        advertiseUntil(station) { "Station" to types[8] in alarms() }
    }

    /**
     * An advertisement with an empty name still updates the reading, here temperature 7. The
     * measurement keeps the name learned earlier.
     */
    @Test
    fun readingWithoutItsNameKeepsTheKnownName() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        service().start()
        val sensor = logger(1, name = "Van")
        advertiseUntil(sensor) { shown() == setOf(sensor.id) }
        sensor.name = ""
        sensor.temperature = 7f
        advertiseUntil(sensor) { MainActivity.connectionState!!.measurements()!!.single().temperatures[0] == 7f }
        assertEquals("Van", MainActivity.connectionState!!.measurements()!!.single().name)
    }

    /**
     * 31 loggers advertise, but the list caps at 30. The first 30 are kept, so the last logger
     * made is the one left out.
     */
    @Test
    fun thirtyDevicesAtMost() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = service()
        service.start()
        val loggers = (1..31).map { logger(it) }
        loggers.forEach { it.advertise() }
        // Every logger has advertised once already; only the first keeps advertising while the
        // test waits for 30 entries.
        advertiseUntil(loggers.first()) { shown().size == 30 }
        assertEquals(loggers.dropLast(1).map { it.id }.toSet(), shown())
    }

    /**
     * Blocking takes the device off the list and flags it as removed in the database. Its later
     * advertisements are ignored.
     */
    @Test
    fun blockedDeviceIsIgnored() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = service()
        service.start()
        val kept = logger(1)
        val blocked = logger(2)
        // Also waits until the blocked device is saved in the database, so the block command has a
        // row to flag.
        advertiseUntil(kept, blocked) { shown().size == 2 && db.getDeviceById(blocked.id) != null }
        service.command("block") { putExtra("deviceId", blocked.id) }
        assertEquals(setOf(kept.id), shown())
        assertTrue(db.isDeviceRemoved(blocked.id))
        // Lets more than a second of wall-clock time pass before both loggers advertise again. The
        // test then checks that the blocked one still stays off the list.
        Thread.sleep(1100)
        advertiseUntil(blocked, kept) { true }
        assertEquals(setOf(kept.id), shown())
        // A new process reads the flags from the database, whichever it looks up first.
        ReportDatabase.removedFlags.clear()
        assertFalse(db.isDeviceRemoved(kept.id))
        assertTrue(db.isDeviceRemoved(blocked.id))
    }

    @Test
    fun silentDeviceRaisesTheNoDataAlarm() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        service().start()
        val sensor = logger(1, name = "Quiet")
        advertiseUntil(sensor) { shown() == setOf(sensor.id) }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Right after the first reading there is no alarm, so the one found later can only come
        // from the silence.
        assertTrue(notifications.allNotifications.none { it.channelId == "alarms" })
        // 60 s logging interval: no reading for 60 s + 120 s raises alarm type 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181))
        // 181 s is one second past the 60 + 120 s limit. single fails unless exactly one alarm
        // notification was posted.
        val alarm = notifications.allNotifications.single { it.channelId == "alarms" }
        assertEquals("Quiet", alarm.extras.getString("android.title"))
        assertEquals(app.resources.getStringArray(R.array.alarm_types)[4], alarm.extras.getString("android.text"))
    }

    /**
     * Three GPS fixes move north along longitude 21. From 52.0 to 52.0009 is about 100 m (0.0009
     * degree at roughly 111 km per degree); the step on to 52.00095 is only about 5.6 m.
     */
    @Test
    fun gpsFixesUpdateDistanceAndRoute() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        service().start()
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Fix times advance 11000 ms per step from this wall-clock start, matching the 11 s the
        // looper is idled before each fix.
        val start = System.currentTimeMillis()
        for ((i, latitude) in listOf(52.0, 52.0009, 52.00095).withIndex()) {
            // Fixes come 11 s apart: the service asked for one every 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
            manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                longitude = 21.0
                accuracy = 10f
                time = start + i * 11000L
                // The nanosecond time is taken from the shadowed clock after idling, so each fix
                // is newer on that clock than the one before it.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        val sensor = logger(1)
        // The track is only read after a logger is shown, by which point the service has run with
        // the three fixes delivered.
        advertiseUntil(sensor) { shown() == setOf(sensor.id) }
        // 100 m counted; the last fix, under 50 m from the previous one, is neither counted nor kept.
        val track = db.getLastTrack()
        assertEquals(100.0, track.gpsDistance.toDouble(), 1.0)
        assertEquals(2, db.getGpsPoints(0, Int.MAX_VALUE).size)
        // The info text ends with the distance in kilometres to two decimals: 100 m is shown as
        // 0.10km.
        waitFor { main.findViewById<TextView>(R.id.textViewInfo).text.endsWith("0.10km") }
    }

    /**
     * Destroying the service makes it ask to be started again. A newly created service that is
     * never started still resumes the same track instead of opening a second one.
     */
    @Test
    fun restartResumesTheTrack() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        service().start()
        val trackId = db.getLastTrack().id
        services.last().destroy()
        // Runs pending main-looper work, so the restart request has been issued before it is
        // checked.
        idleMain()
        assertEquals(StoreDataService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        service()
        val sensor = logger(1)
        advertiseUntil(sensor) { shown() == setOf(sensor.id) }
        assertEquals(trackId, MainActivity.connectionState!!.track()!!.id)
        assertEquals(1, db.getTracks(null).size)
    }

    /**
     * Archive read from the sensor screen: five archived values at minute steps are read two per
     * request until none remain. They are then stored on channel 1.
     */
    @Test
    fun archiveReadReachesTheSensorScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = service()
        service.start()
        // The logger has been out of reach: its readings since then are only in its archive.
        val sensor = logger(1, name = "Van").attach().apply { temperature = null }
        advertiseUntil(sensor) { shown() == setOf(sensor.id) }
        val data = MainActivity.connectionState!!.measurements()!!.single()
        // Puts the archive start on a whole minute at least 300 s before the last reading. For a
        // timestamp of 1000 this gives 1000 - 300 - 40 = 660, which is exactly 11 minutes.
        sensor.archiveStart = data.timestamp - 300 - data.timestamp % 60
        sensor.archive += listOf(3.1f, 3.4f, 3.9f, 4.2f, 4.0f)
        // Two records per read: the read goes on until none are left.
        sensor.recordsPerRead = 2
        // The sensor screen receives the measurement as JSON under the "data" extra, encoded with
        // kotlinx.serialization.
        val screen = Robolectric.buildActivity(SensorActivity::class.java, Intent(app, SensorActivity::class.java).putExtra("data", Json.encodeToString<Measurement>(data))).setup().get()
        // Drains the services started during setup, so the next one taken is the request sent by
        // the sync button.
        while (shadowOf(app).nextStartedService != null) continue
        screen.findViewById<android.view.View>(R.id.buttonSync).performClick()
        val request = shadowOf(app).nextStartedService
        assertEquals("getArchiveData", request.getStringExtra("command"))
        // Robolectric only records started services, so the intent is handed to the running
        // service by hand.
        services.last().get().onStartCommand(request, 0, 2)
        waitFor { screen.supportFragmentManager.findFragmentByTag("Dialog") != null }
        // When the read ends, a fragment tagged "Dialog" is shown. The screen has a progress
        // maximum of 100, is no longer busy and has no progress dialog left.
        assertEquals(100, screen.progressMax)
        assertFalse(screen.busy)
        assertNull(screen.progressDialog)
        waitFor { db.getMeasurements("Van", sensor.id, 1, 0, Int.MAX_VALUE).size >= 5 }
        // The 240 s window from archiveStart holds the five minute-spaced values: 3.1 to 4.0
        // stored as 31 to 40, in order.
        val values = db.getMeasurements("Van", sensor.id, 1, sensor.archiveStart, sensor.archiveStart + 240).map { it.value.toInt() }
        assertEquals(listOf(31, 34, 39, 42, 40), values)
    }
}
