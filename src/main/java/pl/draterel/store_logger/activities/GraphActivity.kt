/*
 * Plots one sensor's readings over time on the shared plot layout. The intent decides the device,
 * the channel and the time range; readings come from ReportDatabase and are handed to showPlot as
 * (timestamp, value) points.
 */
package pl.draterel.store_logger.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import pl.draterel.store_logger.R
import unnamed.ReportDatabase
import unnamed.Track
import javax.inject.Inject

/**
 * One sensor's readings as a line: extras "deviceId", "deviceName", "track" (JSON; its time range,
 * else all readings) and "showHumidity" (1: humidity, else temperature).
 */
@AndroidEntryPoint(AppCompatActivity::class)
class GraphActivity : Hilt_GraphActivity() {
    @Inject
    lateinit var db: ReportDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plot)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val humidity = intent.getIntExtra("showHumidity", 0) == 1
        val name = intent.getStringExtra("deviceName").orEmpty()
        title = name + " – " + getString(if (humidity) R.string.humidity else R.string.temperature)
        // A nullable serializer lets the JSON "null" decode to no track as well as a missing
        // extra.
        val track = intent.getStringExtra("track")?.let { Json.decodeFromString(Track.serializer().nullable, it) }
        // A running track (end not after start) or no track leaves the range open at the top; a
        // track from 100 to 400 limits the query to 100..400.
        val end = track?.takeIf { it.timestampEnd > it.timestampStart }?.timestampEnd ?: Int.MAX_VALUE
        val deviceId = intent.getIntExtra("deviceId", 0)
        // Device id 0, the default when the extra is missing, skips the query and shows the
        // no-data text.
        val points = if (deviceId == 0) emptyList() else
            db.getMeasurements(name, deviceId, if (humidity) 3 else 1, track?.timestampStart ?: 0, end)
                .map { it.timestamp.toDouble() to it.value / 10.0 }
        showPlot(points, R.string.no_data)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
