/*
 * Builds a plain-text status summary, one line per item, from the static state MainActivity keeps:
 * the link, the time of the last status, readiness, the registration, the current track and the
 * number of sensors. It is read once in onCreate and not refreshed while the screen is open.
 */
package pl.draterel.store_logger.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import pl.draterel.store_logger.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The LBX link and the registration, as MainActivity last heard them from the service. */
class StatusActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.menu_info)
        // Null when no state has been received; every line below then falls back to "-", inactive
        // or 0.
        val state = MainActivity.connectionState
        // Milliseconds since the epoch, as Date expects; 0 or less shows "-".
        val last = MainActivity.getLastStatusTimestamp()
        val track = state?.track()
        findViewById<TextView>(R.id.textViewStatus).text = listOf(
            getString(R.string.status_lbx, getString(if (MainActivity.isConnected()) R.string.connected else R.string.disconnected)),
            getString(R.string.status_last, if (last > 0) SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(last)) else "-"),
            getString(R.string.status_internet, getString(if (MainActivity.isLbxReady()) R.string.unavailable else R.string.available)),
            getString(R.string.status_registration, getString(if (state?.active == true) R.string.active else R.string.inactive)),
            getString(R.string.status_track, track?.let { "${it.car.orEmpty()}/${it.route.orEmpty()}/${it.courier.orEmpty()}" } ?: "-"),
            getString(R.string.status_sensors, state?.measurements()?.size ?: 0),
        ).joinToString("\n")
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
