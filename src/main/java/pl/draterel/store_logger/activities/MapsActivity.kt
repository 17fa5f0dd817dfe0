/*
 * Draws a track's recorded GPS route with the shared plot view. The track comes as JSON in the
 * intent and its time range selects the GPS points from ReportDatabase.
 */
package pl.draterel.store_logger.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.serialization.json.Json
import pl.draterel.store_logger.R
import unnamed.ReportDatabase
import unnamed.Track
import javax.inject.Inject

/** The route of the track in the extra "track" (JSON): its GPS points as a line. */
@AndroidEntryPoint(AppCompatActivity::class)
class MapsActivity : Hilt_MapsActivity() {
    @Inject
    lateinit var db: ReportDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plot)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.menu_map)
        // The "track" extra is required; without it the !! throws and the activity fails to start.
        val track = Json.decodeFromString<Track>(intent.getStringExtra("track")!!)
        // A running track has not ended yet: its route so far.
        val end = if (track.timestampEnd > track.timestampStart) track.timestampEnd else (System.currentTimeMillis() / 1000).toInt()
        // Longitude becomes x and latitude y, so east is to the right and north is up in the plot.
        val points = db.getGpsPoints(track.timestampStart, end).map { it.longitude to it.latitude }
        showPlot(points, R.string.no_gps_points)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
