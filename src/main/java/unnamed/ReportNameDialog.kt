/*
 * Shows the report name and two buttons, each opening a date picker for the start or the end of
 * the range. The dates picked are kept in the start and end fields and shown on their buttons. The
 * create button passes the name, the start, and the end (or the current time when end is 0) to the
 * callback. Cancel passes nothing.
 */
package unnamed

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Shows the report's name and asks for its date range (epoch seconds). The name stays as it is:
 * the report and its readings are found by it. A range bound of 0 means the
 * whole recording: from the first reading, up to now.
 */
class ReportNameDialog : DialogFragment() {
    fun interface Callback {
        fun onReport(name: String, startTimestamp: Int, endTimestamp: Int)
    }

    private var callback: Callback? = null
    private var title = ""
    private var cancel = ""
    private var create = ""
    private var name = ""
    private var start = 0
    private var end = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val nameField = TextView(context).apply { tag = "name"; text = name }
        val startButton = Button(context).apply { tag = "start" }
        val endButton = Button(context).apply { tag = "end" }
        showDate(startButton, start)
        showDate(endButton, end)
        // The lambdas read start and end at click time, so reopening a picker starts from the last
        // date chosen.
        startButton.setOnClickListener { pickDate(startButton, start) { start = it } }
        endButton.setOnClickListener { pickDate(endButton, end) { end = it } }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(nameField)
            addView(startButton)
            addView(endButton)
        }
        return AlertDialog.Builder(context).setTitle(title).setView(layout)
            .setPositiveButton(create) { _, _ ->
                val to = if (end == 0) (System.currentTimeMillis() / 1000).toInt() else end
                callback?.onReport(name, start, to)
            }
            .setNegativeButton(cancel, null)
            .create()
    }

    private fun showDate(button: Button, seconds: Int) {
        // A value of 0 shows a dash; otherwise the button shows the local date of those epoch
        // seconds, multiplied as a Long to avoid Int overflow.
        button.text = if (seconds == 0) "—" else SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(seconds * 1000L))
    }

    private fun pickDate(button: Button, seconds: Int, set: (Int) -> Unit) {
        val calendar = Calendar.getInstance()
        // With no date set yet, the picker opens on today.
        if (seconds != 0) calendar.timeInMillis = seconds * 1000L
        DatePickerDialog(requireContext(), { _, y, m, d ->
            calendar.set(y, m, d, 0, 0, 0)
            val value = (calendar.timeInMillis / 1000).toInt()
            set(value)
            showDate(button, value)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    companion object {
        @JvmStatic
        fun newInstance(callback: Callback, title: String, cancel: String, create: String, name: String?, start: Int, end: Int) =
            ReportNameDialog().also {
                it.callback = callback
                it.title = title
                it.cancel = cancel
                it.create = create
                it.name = name.orEmpty()
                it.start = start
                it.end = end
            }
    }
}
