package pl.draterel.store_logger.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** A sensor's measurements as a line. */
class GraphActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TODO(#6): the screen's content.
    }
}
