/*
 * Helpers for Robolectric tests that find and click views by their text, drive the main looper
 * until a condition holds, switch on the Bluetooth shadows and empty ReportDatabase's caches, and
 * send commands to StoreDataService through onStartCommand. Every helper that changes state idles
 * the main looper afterwards, so work it posted has run before the test checks the result.
 * advertiseUntil makes each logger advertise again on every pass of waitFor, so scans that start
 * later still see it, and on timeout it reports the sensor ids the main screen holds.
 */
package pl.draterel.store_logger

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import pl.draterel.store_logger.activities.MainActivity
import pl.draterel.store_logger.manager.StoreDataService
import stubs.logger.StandInLogger
import unnamed.ReportDatabase

/** Every TextView (buttons included) under [root]. */
fun textViews(root: View): List<TextView> = when (root) {
    is TextView -> listOf(root)
    is ViewGroup -> (0 until root.childCount).flatMap { textViews(root.getChildAt(it)) }
    else -> emptyList()
}

/** Clicks the shown view whose text is [text], as a person would. */
fun Activity.clickText(text: String) {
    // If no shown view has exactly this text, first throws NoSuchElementException; hidden views
    // with the same text are skipped.
    textViews(window.decorView).first { it.text.toString() == text && it.isShown }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [condition] holds, while background work finishes; fails after 10 s. */
fun waitFor(state: () -> Any? = { null }, condition: () -> Boolean) {
    // The deadline uses wall-clock time so that background threads get real time to finish, and
    // state() is evaluated only when the deadline has passed.
    val end = System.currentTimeMillis() + 10000
    while (true) {
        idleMain()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in time: " + state())
        Thread.sleep(20)
    }
}

val testApp: StoreLoggerApp get() = ApplicationProvider.getApplicationContext()

/** Bluetooth on, its permissions granted, and ReportDatabase's caches empty. */
fun prepareBluetooth() {
    shadowOf(testApp).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
    )
    shadowOf(testApp.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    ReportDatabase.removedFlags.clear()
    ReportDatabase.lastTimestamps.clear()
    ReportDatabase.latestTimestamps.clear()
}

fun StoreDataService.command(command: String, extras: Intent.() -> Unit = {}) {
    onStartCommand(Intent(testApp, StoreDataService::class.java).putExtra("command", command).apply(extras), 0, 1)
    idleMain()
}

fun StoreDataService.start() = command("start") {
    putExtra("car", "WX 1234")
    putExtra("route", "R7")
    putExtra("courier", "Jan")
    // The start lies ten minutes before the call.
    putExtra("timestampStart", System.currentTimeMillis() - 600000)
}

fun logger(n: Int, model: String = "LB-500", name: String = "Sensor $n") =
    StandInLogger(testApp, "00:11:22:33:%02X:%02X".format(n / 256, n % 256), model, 1000 + n, name)

/** The ids of the sensors the main screen's last status holds. */
fun shown() = MainActivity.connectionState?.measurements()?.map { it.id }?.toSet().orEmpty()

/** The loggers keep advertising, as real ones do, until [condition] holds. */
fun advertiseUntil(vararg loggers: StandInLogger, condition: () -> Boolean) =
    waitFor({ shown() }) { loggers.forEach { it.advertise() }; condition() }

/** FileProvider keeps each authority's folders for the process; every test has a new files folder. */
fun forgetFileProviderFolders() {
    // The private static sCache field is read by reflection and cleared, so the next lookup builds
    // the folder paths again.
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}
