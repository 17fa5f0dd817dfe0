/*
 * Renders one HTML file from the app assets as formatted text in a TextView, under the title
 * passed in the intent.
 */
package pl.draterel.store_logger.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import pl.draterel.store_logger.R

/** Shows one HTML page from the assets: extras "title" and "file". */
class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra("title")
        // Without a "file" extra the about page is shown; use closes the stream after the whole
        // file is read.
        val html = assets.open(intent.getStringExtra("file") ?: "about_app.html").bufferedReader().use { it.readText() }
        findViewById<TextView>(R.id.textViewHelp).text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
