package pl.draterel.store_logger.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The stored devices. */
class DevicesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TODO(#5): the screen's content.
    }
}
