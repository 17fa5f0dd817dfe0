/*
 * Shows the sensor measurements as colored cards in an order the user can change by dragging.
 * setData sorts each new list by the id order saved in the "grid" preferences, and moveItem both
 * moves a card and saves the new order. The two selection indexes only change how cards are drawn,
 * and a tap reports the card's measurement through onItemClick.
 */
package pl.draterel.store_logger.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import pl.draterel.store_logger.R
import unnamed.Measurement
import java.util.Locale

/**
 * The main screen's grid of sensors. The order the user drags them into is kept (by device id)
 * in the "grid" preferences, and every new list is shown in that order.
 */
class DataRecyclerViewAdapter(private val onItemClick: (Measurement?) -> Unit) :
    RecyclerView.Adapter<DataRecyclerViewAdapter.Holder>() {

    /**
     * Replaced as a whole by setData and rearranged in place by moveItem.
     */
    private var items = ArrayList<Measurement>()
    /**
     * Position of the selected card, -1 for none; while set, every other card is dimmed.
     */
    private var selectedItem = -1
    /**
     * Position whose value is drawn bold, -1 for none.
     */
    private var selectedData = -1

    class Holder(val card: CardView) : RecyclerView.ViewHolder(card) {
        val name: TextView = card.findViewById(R.id.textViewName)
        val value: TextView = card.findViewById(R.id.textViewValue)
    }

    fun setData(context: Context, data: ArrayList<Measurement>) {
        val order = savedOrder(context)
        // Ids missing from the saved order sort last and, since the sort is stable, keep their
        // incoming order: saved "5,2" and ids [2, 7, 5] give [5, 2, 7].
        items = ArrayList(data.sortedBy { order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } })
        notifyDataSetChanged()
    }

    fun moveItem(context: Context, from: Int, to: Int) {
        // Positions out of range are ignored, so a stale drag cannot throw.
        if (from !in items.indices || to !in items.indices) return
        items.add(to, items.removeAt(from))
        notifyItemMoved(from, to)
        // The saved order holds only the ids now in the list; moving position 0 to 2 in [a, b, c]
        // gives [b, c, a] and saves their ids in that order.
        prefs(context).edit().putString(ORDER, items.joinToString(",") { it.id.toString() }).apply()
    }

    fun getItem(position: Int): Measurement? = items.getOrNull(position)

    fun setSelectedItem(index: Int) {
        selectedItem = index
        notifyDataSetChanged()
    }

    fun setSelectedData(index: Int) {
        selectedData = index
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_measurement, parent, false) as CardView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val m = items[position]
        val context = holder.card.context
        // Falls back to the device name when the display name comes out empty.
        holder.name.text = Measurement.getDisplayName(m.kind, m.name).ifEmpty { m.deviceName }
        holder.value.text = when {
            // Scan-only entries, entries without temperatures and entries flagged with a low or
            // high error show "-"; otherwise the first temperature to one decimal, e.g. 4.25 as
            // "4.3" in most locales.
            m.isFromScan() || m.temperatures.isEmpty() -> "-"
            m.hasLowError() || m.hasHighError() -> "-"
            else -> String.format(Locale.getDefault(), "%.1f°C", m.temperatures[0])
        }
        val alarm = m.hasAlarmType0() || m.hasAlarmType1() || m.hasAlarmType4A()
        // Scan-only entries are grey even if an alarm flag is set, because that case is checked
        // first.
        val color = when {
            m.isFromScan() -> Color.LTGRAY
            alarm -> ContextCompat.getColor(context, R.color.alarm_red)
            else -> ContextCompat.getColor(context, R.color.green)
        }
        holder.card.setCardBackgroundColor(color)
        holder.name.setTextColor(if (m.isFromScan()) Color.BLACK else Color.WHITE)
        holder.value.setTextColor(if (m.isFromScan()) Color.BLACK else Color.WHITE)
        holder.value.setTypeface(null, if (position == selectedData) Typeface.BOLD else Typeface.NORMAL)
        holder.card.alpha = if (selectedItem >= 0 && selectedItem != position) 0.6f else 1f
        // The position is read when tapped, not when bound, so a moved card still reports its own
        // measurement; a card no longer in the list reports null.
        holder.card.setOnClickListener { onItemClick(getItem(holder.adapterPosition)) }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("grid", Context.MODE_PRIVATE)

    private fun savedOrder(context: Context) =
        prefs(context).getString(ORDER, "").orEmpty().split(",").mapNotNull { it.toIntOrNull() }

    private companion object {
        const val ORDER = "order"
    }
}
