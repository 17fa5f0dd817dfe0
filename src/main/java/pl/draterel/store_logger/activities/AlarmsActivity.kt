/*
 * Builds the alarm settings screen from resources: one checkbox per entry of the alarm_types array
 * and a spinner whose positions map onto the alarm_delays array. Each checkbox and the spinner
 * write straight through AlarmType.setEnabled and AlarmNotifier.setAlarmDelay, so the screen has
 * no save step and keeps no state of its own.
 */
package pl.draterel.store_logger.activities

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import pl.draterel.store_logger.R
import unnamed.AlarmNotifier
import unnamed.AlarmType

/** Which alarm types notify, and how long an alarm waits before it sounds; changes apply at once. */
class AlarmsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarms)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.menu_alarms)
        val layout = findViewById<LinearLayout>(R.id.layoutAlarmTypes)
        // The array index is the alarm type number passed to AlarmType, so the order of
        // alarm_types decides which type each checkbox controls.
        resources.getStringArray(R.array.alarm_types).forEachIndexed { index, name ->
            layout.addView(CheckBox(this).apply {
                text = name
                isChecked = AlarmType(this@AlarmsActivity, index).enabled
                setOnCheckedChangeListener { _, checked -> AlarmType.setEnabled(this@AlarmsActivity, index, checked) }
            }, layout.childCount - 2)
        }
        val delays = resources.getIntArray(R.array.alarm_delays)
        val spinner = findViewById<Spinner>(R.id.spinnerAlarmDelay)
        // A stored delay that is not in alarm_delays gives indexOf -1, which is raised to 0, so
        // the spinner then shows the first delay.
        spinner.setSelection(delays.indexOf(AlarmNotifier.getAlarmDelay(this)).coerceAtLeast(0))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                AlarmNotifier.setAlarmDelay(this@AlarmsActivity, delays[position])

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
