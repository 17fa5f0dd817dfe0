/*
 * Runs the app under Robolectric against a local LbxServer that is built from the stub
 * configuration and keyed with "secret". setUp grants permissions, turns on Bluetooth LE and
 * location, and points the stored LBX settings at that server. tearDown stops the server and
 * clears the static connection state that tests set. Robolectric records started services instead
 * of running them, so deliverCommands hands those intents to one lazily built StoreDataService;
 * screens and service meet only through those intents and local broadcasts.
 */
package pl.draterel.store_logger

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.draterel.store_logger.activities.MainActivity
import pl.draterel.store_logger.activities.ReportsActivity
import pl.draterel.store_logger.manager.StoreDataService
import stubs.logger.StandInLogger
import lbx.LbxServer
import unnamed.ConnectionState
import unnamed.Track
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LbxTest {
    private val app = ApplicationProvider.getApplicationContext<StoreLoggerApp>()
    /**
     * The server is already running when each test starts, and configure reads its actual port
     * back through port().
     */
    private val server = LbxServer("secret", File("../stubs/lbx/config.json").readText()).start(0)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        configure("secret")
    }

    @After
    fun tearDown() {
        server.stop()
        MainActivity.connectionState = null
    }

    /**
     * commit writes synchronously, so an activity built right after reads these values; with these
     * modes the track form gets spinners, which the first test depends on.
     */
    private fun configure(key: String, address: String = "localhost:${server.port()}") {
        app.getSharedPreferences("configIds", Context.MODE_PRIVATE).edit()
            .putString("lbxName", "LBX").putString("lbxAddress", address).putString("lbxKey", key)
            .putInt("trackMode", 1).putInt("registrationMode", 1).putBoolean("configFinalized", true).commit()
    }

    /**
     * Lazy, so tests that never send commands build no service; once built, it serves the rest of
     * the test.
     */
    private val service by lazy { Robolectric.buildService(StoreDataService::class.java).create().get() }

    /** Hands the commands the screens started to the service, as Android would. */
    private fun deliverCommands() {
        // Drains every recorded start, including starts recorded while a command is handled;
        // intents for other services are dropped, and every start uses startId 1.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == StoreDataService::class.java.name) service.onStartCommand(intent, 0, 1)
        }
    }

    /**
     * Null until a fragment with that tag is added and has created its dialog.
     */
    private fun FragmentActivity.shownDialog(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog

    /** Whether a shown dialog says [text]. */
    private fun FragmentActivity.says(text: Int) = supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
        .mapNotNull { it.dialog }.filter { it.isShowing }.any { d -> textViews(d.window!!.decorView).any { it.text == getString(text) } }

    /** The first status from the service shows the Start button, which fetches the LBX configuration. */
    private fun MainActivity.fetchConfig() {
        // The first delivery passes on the initial status that reveals the button; the second
        // passes on the fetch request that the click starts.
        deliverCommands()
        waitFor { findViewById<android.view.View>(R.id.buttonStart).isShown }
        clickText(getString(R.string.start))
        deliverCommands()
    }

    @Test
    fun startFetchesTheConfigurationForTheTrackDialog() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.fetchConfig()
        // The track form appears only after the service has answered the fetch, hence the wait.
        waitFor { main.shownDialog("TrackDialog") != null }
        val cars = main.shownDialog("TrackDialog")!!.window!!.decorView.findViewWithTag<Spinner>("car")
        // Both cars come from the stub configuration; finding a Spinner tagged "car" also shows
        // that the form was built in LBX mode.
        assertEquals(listOf("WX 1234", "WY 5678"), (0 until cars.adapter.count).map { cars.adapter.getItem(it) })
    }

    @Test
    fun failedFetchShowsTheError() {
        // configure("wrong") persists, so the second round runs with a wrong key and a stopped
        // server; each round builds a fresh activity.
        for (setup in listOf({ configure("wrong") }, { server.stop() })) {
            setup()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.fetchConfig()
            waitFor { main.says(R.string.lbx_sync_error) }
        }
    }

    @Test
    fun registrationDataReachTheServer() {
        // Drives the service directly, with no screen, using the extras the track form would send.
        service.onStartCommand(Intent(app, StoreDataService::class.java).putExtra("command", "start").putExtra("car", "WX 1234")
            .putExtra("route", "R7").putExtra("courier", "Jan").putExtra("timestampStart", System.currentTimeMillis()), 0, 1)
        val sensor = StandInLogger(app, "00:11:22:33:44:55", "LB-500", 77, "Cooler")
        waitFor { sensor.advertise(); server.received().any { "\"Cooler\"" in it } }
        // The last matching body is used, since the polling loop may let more than one arrive.
        val body = Json.parseToJsonElement(server.received().last { "\"Cooler\"" in it }).jsonObject
        assertEquals("WX 1234", body["track"]!!.jsonObject["car"]!!.jsonPrimitive.content)
        assertEquals(sensor.id, body["devices"]!!.jsonArray.single().jsonObject["id"]!!.jsonPrimitive.int)
        assertTrue(body["configId"]!!.jsonPrimitive.int > 0)
        // Stopping, sent with startId 2, must lead to a body containing "finished":true.
        service.onStartCommand(Intent(app, StoreDataService::class.java).putExtra("command", "stop"), 0, 2)
        waitFor { server.received().any { "\"finished\":true" in it } }
    }

    @Test
    fun reportsSendItemReportsTheOutcome() {
        val reports = Robolectric.buildActivity(ReportsActivity::class.java).setup().visible().get()
        idleMain()
        val menu = reports.findViewById<androidx.appcompat.widget.Toolbar>(R.id.action_bar).menu
        assertTrue(menu.findItem(R.id.nav_send_lbx).isVisible)
        // Discards the starts the screen made on opening, so deliverCommands forwards only the
        // send command.
        while (shadowOf(app).nextStartedService != null) continue
        reports.onOptionsItemSelected(menu.findItem(R.id.nav_send_lbx))
        deliverCommands()
        waitFor { reports.says(R.string.lbx_sync_success) }
    }

    @Test
    fun toolbarIconFollowsTheLbxLink() {
        // A static active registration with an empty track is in place before the screen is built.
        MainActivity.connectionState = ConnectionState().apply { active = true; setTrack(Track()) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        idleMain()
        val menu = main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
        fun icon() = shadowOf(menu.findItem(R.id.nav_lbx).icon).createdFromResId
        fun status(connected: Boolean) {
            // A local broadcast in the "event-data" form the screen listens to; idling lets the
            // receiver update the menu.
            LocalBroadcastManager.getInstance(app).sendBroadcast(
                Intent("event-data").putExtra("command", "lbx_status").putExtra("lbxConnected", connected).putExtra("lbxTimestamp", 1L)
            )
            idleMain()
        }
        status(true)
        assertTrue(menu.findItem(R.id.nav_map).isVisible)
        // Each link state accepts either of two drawables; once the registration state is cleared,
        // only the grey icon passes and the map item hides.
        assertTrue(icon() in listOf(R.drawable.ic_connected_bg, R.drawable.ic_disconnected_bg))
        status(false)
        assertTrue(icon() in listOf(R.drawable.ic_connected_yellow, R.drawable.ic_disconnected_bg))
        MainActivity.connectionState = null
        status(false)
        assertEquals(R.drawable.ic_connected_grey, icon())
        assertTrue(!menu.findItem(R.id.nav_map).isVisible)
    }
}
