/*
 * Lists the instruction pages by their titles and opens the chosen one in HelpActivity, passing
 * that page's title and asset file as extras.
 */
package pl.draterel.store_logger.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import pl.draterel.store_logger.R

/** The instruction titles; each opens HelpActivity on its page. */
class HelpListActivity : AppCompatActivity() {
    /**
     * Each pair is a title string resource and the asset file HelpActivity loads; the list order
     * is the row order.
     */
    private val pages = listOf(
        R.string.help_instruction_registration to "instruction_registration.html",
        R.string.help_instruction_sensors to "instruction_sensors.html",
        R.string.help_instruction_reports to "instruction_reports.html",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.instructions)
        val list = findViewById<ListView>(R.id.listViewHelp)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, pages.map { getString(it.first) })
        // The row position indexes pages directly, which holds because the adapter was built from
        // pages in the same order.
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(
                Intent(this, HelpActivity::class.java)
                    .putExtra("title", getString(pages[position].first))
                    .putExtra("file", pages[position].second)
            )
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
