/*
 * Generates a report PDF in the background and hands it to a PDF viewer. onCreate reads the report
 * name and time range, build runs on the IO dispatcher to look up the report, its track and the
 * pickup and delivery addresses and calls PdfReportGenerator, and the result is kept in file for
 * the open button. The viewer gets a FileProvider content URI with read permission.
 */
package pl.draterel.store_logger.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.draterel.store_logger.R
import unnamed.DbRepository
import unnamed.LocationInfo
import unnamed.PdfReportGenerator
import unnamed.ReportDatabase
import unnamed.TrackAction
import java.io.File
import javax.inject.Inject

/**
 * Builds the PDF report of the report named in "reportName" for "startTimestamp".."endTimestamp"
 * (epoch seconds) and offers it to a PDF viewer.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class ReportActivity : Hilt_ReportActivity() {
    @Inject
    lateinit var db: ReportDatabase

    @Inject
    lateinit var repository: DbRepository

    /**
     * Null until generation finishes, and stays null when it fails; open does nothing while it is
     * null.
     */
    private var file: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val name = intent.getStringExtra("reportName").orEmpty()
        val start = intent.getIntExtra("startTimestamp", 0)
        val end = intent.getIntExtra("endTimestamp", 0)
        title = name
        // The button is wired before the file exists, but it stays hidden until generation
        // succeeds.
        findViewById<View>(R.id.buttonOpenReport).setOnClickListener { open() }
        // lifecycleScope cancels the job when the activity is destroyed.
        lifecycleScope.launch {
            file = withContext(Dispatchers.IO) { build(name, start, end) }
            val text = findViewById<TextView>(R.id.textViewReport)
            if (file == null) {
                text.setText(R.string.report_failed)
            } else {
                text.text = file!!.name
                findViewById<View>(R.id.buttonOpenReport).visibility = View.VISIBLE
                // A successful build opens the viewer once on its own; the button opens it again.
                open()
            }
        }
    }

    private fun build(name: String, start: Int, end: Int): File? {
        // An unknown report name gives null, which shows the failure text.
        val report = db.getReportByName(name) ?: return null
        val id = report.deviceId
        fun readings(inputType: Int) = db.getMeasurements(name, id, inputType, start, end)
        // The track the range starts in, with the pickup and delivery addresses of the device on it.
        val track = db.getTracks(null).lastOrNull { start >= it.timestampStart && (start <= it.timestampEnd || it.timestampEnd == it.timestampStart) }
        // No matching track, or no such event, gives a null address, still wrapped in
        // LocationInfo.
        val pickup = track?.let { repository.getEvent(it.id, id, TrackAction.PICKUP)?.getAddress() }
        val delivery = track?.let { repository.getEvent(it.id, id, TrackAction.DELIVERY)?.getAddress() }
        // Each readings call queries the same report name, device and range for a different input
        // type; the generator gets them in this fixed argument order.
        return PdfReportGenerator().generateReport(
            this, db, filesDir, track, report, name, start, end, LocationInfo(pickup), LocationInfo(delivery),
            db.findReportId(name, 3) > 0, readings(1), readings(5), readings(6), readings(3), readings(4), false,
        )
    }

    private fun open() {
        val uri = FileProvider.getUriForFile(this, "pl.draterel.transloggerb.provider", file ?: return)
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
