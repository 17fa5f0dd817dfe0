/*
 * Lists the reports recorded during one track, grouped per device, and starts report generation on
 * a long press. The track comes as JSON in the intent; ReportNameDialog collects the name and
 * range, and openReport passes them to ReportActivity as extras.
 */
package pl.draterel.store_logger.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.serialization.json.Json
import pl.draterel.store_logger.R
import unnamed.Report
import unnamed.ReportDatabase
import unnamed.ReportListAdapter
import unnamed.ReportNameDialog
import unnamed.Track
import javax.inject.Inject

/**
 * The reports of the track in the extra "track" (JSON), one per device; a long press asks for the
 * report's name and time range (the track's by default) and opens ReportActivity.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class ReportsDetailActivity : Hilt_ReportsDetailActivity(), ReportListAdapter.Listener {
    @Inject
    lateinit var db: ReportDatabase

    /**
     * Set in onCreate from the required "track" extra before any list callback can use it.
     */
    private lateinit var track: Track

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reports)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        track = Json.decodeFromString<Track>(intent.getStringExtra("track")!!)
        // Null parts are left out, so car "A" with no route gives the title "A".
        title = listOfNotNull(track.car, track.route).joinToString(" / ")
        val reports = db.getGroupedReportsForTrack(track.id)
        findViewById<View>(R.id.textViewEmpty).visibility = if (reports.isEmpty()) View.VISIBLE else View.GONE
        findViewById<ListView>(R.id.listViewReports).adapter = ReportListAdapter(reports, false, this)
    }

    /**
     * A short tap does nothing here; only a long press acts.
     */
    override fun onReportSelected(report: Any) {}

    override fun onReportLongClicked(report: Any) {
        // A running track (end not after start) gives the dialog 0 as its end.
        val end = if (track.timestampEnd > track.timestampStart) track.timestampEnd else 0
        ReportNameDialog.newInstance({ name, start, stop -> openReport(name, start, stop) },
            getString(R.string.create_the_report), getString(R.string.cancel), getString(R.string.create),
            (report as Report).name, track.timestampStart, end).show(supportFragmentManager, "Dialog")
    }

    private fun openReport(name: String, start: Int, end: Int) {
        startActivity(Intent(this, ReportActivity::class.java)
            .putExtra("reportName", name).putExtra("startTimestamp", start).putExtra("endTimestamp", end))
        // Slide animation for the transition into the report screen.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
