/*
 * Shows a list of Track or Report objects as plain rows built in code. Each row has a text
 * describing the item and, when the adapter is deletable, a delete button. Both the button and a
 * long press pass the item itself, not its position, to the listener, so the caller decides what
 * to do with it.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import pl.draterel.store_logger.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rows of tracks or reports. With [deletable] each row has a delete button that hands its item
 * to onReportSelected; a long press hands it to onReportLongClicked.
 */
class ReportListAdapter(@JvmField var items: ArrayList<*>?, private val deletable: Boolean, private val listener: Listener) : BaseAdapter() {

    interface Listener {
        fun onReportSelected(report: Any)
        fun onReportLongClicked(report: Any)
    }

    /**
     * A null list shows as empty, so getView is never asked for a row of it.
     */
    override fun getCount() = items?.size ?: 0
    override fun getItem(position: Int): Any? = items?.get(position)
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)!!
        val context = parent.context
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(24, 16, 24, 16) }
        row.addView(TextView(context).apply {
            // Zero width with weight 1 lets the text take all the space the button leaves.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            text = describe(item)
        })
        if (deletable) {
            row.addView(Button(context).apply {
                setText(R.string.delete)
                // Keeps the button from taking focus away from the list row.
                isFocusable = false
                setOnClickListener { listener.onReportSelected(item) }
            })
        }
        row.setOnLongClickListener { listener.onReportLongClicked(item); true }
        row.isLongClickable = true
        return row
    }

    private fun describe(item: Any): String = when (item) {
        is Track -> {
            // Times are epoch seconds. Multiplying by 1000L makes a Long, because seconds times
            // 1000 as an Int would overflow for any time past 2147483 seconds.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            "${item.car.orEmpty()} / ${item.route.orEmpty()} / ${item.courier.orEmpty()}\n" +
                format.format(Date(item.timestampStart * 1000L)) + " – " + format.format(Date(item.timestampEnd * 1000L))
        }
        is Report -> "${item.name.orEmpty()} (${item.getSensorNumber()})"
        else -> item.toString()
    }
}
