package pl.draterel.store_logger.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** One sensor's PDF report. */
class ReportActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TODO(#7): the screen's content.
    }
}
