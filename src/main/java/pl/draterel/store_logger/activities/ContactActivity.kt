/*
 * Shows the fixed contact layout under the contact title; the up arrow finishes the activity.
 */
package pl.draterel.store_logger.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import pl.draterel.store_logger.R

/** The contact text. */
class ContactActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.contact)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
