/*
 * Checks the start screen under Robolectric: the version line, the activities its entries open,
 * the close action and the notice shown without Bluetooth LE. Each test builds StartActivity after
 * setting the BLE system feature, clicks an entry by its text and inspects the next activity or
 * service intent that Robolectric recorded. Some tests then build that activity from the recorded
 * intent to check its content. A static connection state on MainActivity decides whether close
 * asks first, so it is reset after every test.
 */
package pl.draterel.store_logger

import android.content.Intent
import android.content.pm.PackageManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.draterel.store_logger.activities.ContactActivity
import pl.draterel.store_logger.activities.HelpActivity
import pl.draterel.store_logger.activities.HelpListActivity
import pl.draterel.store_logger.activities.MainActivity
import pl.draterel.store_logger.activities.StartActivity
import pl.draterel.store_logger.manager.StoreDataService
import unnamed.ConnectionState

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    private val app = ApplicationProvider.getApplicationContext<StoreLoggerApp>()

    /**
     * The feature flag must be set before the activity is built, because the Bluetooth LE check
     * happens when the screen starts.
     */
    private fun start(bleSupported: Boolean = true): StartActivity {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleSupported)
        return Robolectric.buildActivity(StartActivity::class.java).setup().get()
    }

    /**
     * Returns the dialog of the fragment tagged "Dialog", or null when no such fragment exists.
     */
    private fun StartActivity.dialog() =
        (supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment?)?.dialog as AlertDialog?

    private fun StartActivity.next() = shadowOf(this).nextStartedActivity

    @After
    fun clearState() {
        MainActivity.connectionState = null
    }

    @Test
    fun showsVersionAndBuildTime() {
        val text = start().findViewById<TextView>(R.id.textViewStartVersion).text.toString()
        // The version must read 1.0 followed by a build time in minutes; the pattern allows two
        // adjacent days.
        assertTrue(text, Regex("""1\.0 \(2025-11-0[45] \d\d:\d\d\)""").matches(text))
    }

    @Test
    fun startOpensTheMainScreen() {
        val activity = start()
        activity.clickText(app.getString(R.string.start))
        val next = activity.next()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Only these two flags are masked out, so other flags do not matter, but both must be set
        // and the main screen replaces the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun aboutAndPrivacyShowTheirPages() {
        val activity = start()
        // Each entry must open HelpActivity with its HTML file, use the entry's label as title and
        // show text from that page.
        for ((label, file, words) in listOf(
            Triple(R.string.main_about_app, "about_app.html", "records the temperature"),
            Triple(R.string.main_privacy_policy, "privacy.html", "stores the readings"),
        )) {
            activity.clickText(app.getString(label))
            val next = activity.next()
            assertEquals(HelpActivity::class.java.name, next.component!!.className)
            assertEquals(file, next.getStringExtra("file"))
            val help = Robolectric.buildActivity(HelpActivity::class.java, next).setup().get()
            assertEquals(app.getString(label), help.title)
            assertTrue(help.findViewById<TextView>(R.id.textViewHelp).text.contains(words))
        }
    }

    @Test
    fun instructionsListOpensEachPage() {
        val activity = start()
        activity.clickText(app.getString(R.string.instructions))
        val next = activity.next()
        assertEquals(HelpListActivity::class.java.name, next.component!!.className)
        val list = Robolectric.buildActivity(HelpListActivity::class.java, next).setup().get()
        val titles = list.findViewById<ListView>(R.id.listViewHelp)
        // The third title in the help list is the reports instruction, and clicking it opens its
        // page.
        assertEquals(app.getString(R.string.help_instruction_reports), titles.adapter.getItem(2))
        shadowOf(titles).performItemClick(2)
        val page = shadowOf(list).nextStartedActivity
        assertEquals("instruction_reports.html", page.getStringExtra("file"))
        val help = Robolectric.buildActivity(HelpActivity::class.java, page).setup().get()
        assertTrue(help.findViewById<TextView>(R.id.textViewHelp).text.contains("PDF report"))
    }

    @Test
    fun contactShowsTheContactText() {
        val activity = start()
        activity.clickText(app.getString(R.string.contact))
        val next = activity.next()
        assertEquals(ContactActivity::class.java.name, next.component!!.className)
        val contact = Robolectric.buildActivity(ContactActivity::class.java, next).setup().get()
        assertTrue(contact.findViewById<TextView>(R.id.textViewContact).text.contains("support@"))
    }

    @Test
    fun closeStopsTheServiceAtOnceWithoutRegistration() {
        // With no connection state there is no running registration, so close sends the "stop"
        // command to StoreDataService and finishes at once.
        val activity = start()
        activity.clickText(app.getString(R.string.close))
        val service = shadowOf(app).nextStartedService
        assertEquals(StoreDataService::class.java.name, service.component!!.className)
        assertEquals("stop", service.getStringExtra("command"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeAsksFirstWhileARegistrationRuns() {
        // An active connection state makes close ask first: declining starts no service, and only
        // confirming sends "stop" and finishes.
        MainActivity.connectionState = ConnectionState().apply { active = true }
        val activity = start()
        activity.clickText(app.getString(R.string.close))
        assertNull(shadowOf(app).nextStartedService)
        val dialog = activity.dialog()!!
        assertTrue(dialog!!.isShowing)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMain()
        assertNull(shadowOf(app).nextStartedService)

        activity.clickText(app.getString(R.string.close))
        activity.dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals("stop", shadowOf(app).nextStartedService.getStringExtra("command"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noticeWithoutBluetoothLe() {
        // A device with Bluetooth LE gets no dialog; without it, the notice is shown at start.
        assertNull(start(bleSupported = true).dialog())
        val dialog = start(bleSupported = false).dialog()
        assertNotNull(dialog)
        assertTrue(dialog!!.isShowing)
    }
}
