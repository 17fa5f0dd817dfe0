/*
 * Builds one of two AlertDialog forms from fields that a newInstance factory sets before the
 * fragment is shown: onCreateDialog picks the address form when addresses is non-null and the
 * track form otherwise. The track form's Start button reads each field through the reader closure
 * that field returns. It also reads the start Calendar, which pickStart edits through chained date
 * and time pickers and showStart echoes into a label. Answers leave only through the onStart or
 * onName callbacks; Cancel and dismissal call neither.
 */
package unnamed

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import pl.draterel.store_logger.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Two forms share this dialog. The track form asks for car, route, courier and the start time:
 * picked from the LBX lists when [fromLbx], typed otherwise. The address form offers the LBX
 * addresses (and, with showInputName, a typed name) for a pickup or a delivery.
 */
class TrackDialog : DialogFragment() {
    /**
     * Selects the title only: 0 gives registration_type1, and any other value gives
     * registration_type2.
     */
    private var registrationType = 0
    private var cars: List<String> = emptyList()
    private var routes: List<String> = emptyList()
    private var couriers: List<String> = emptyList()
    private var fromLbx = false
    private var onStart: ((String, String, String, Date) -> Unit)? = null

    private var addresses: List<AddressItem>? = null
    private var showInputName = false
    private var message = ""
    private var onName: ((String) -> Unit)? = null

    /**
     * Set to the moment the fragment is created; pickStart overwrites only the date, hour and
     * minute, so the seconds and milliseconds of that moment stay in the Date passed to onStart.
     */
    private val start = Calendar.getInstance()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0) }
        val builder = AlertDialog.Builder(context).setView(layout).setNegativeButton(R.string.cancel, null)
        val items = addresses
        if (items != null) {
            val spinner = Spinner(context).apply { tag = "address"; adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items) }
            layout.addView(spinner)
            // Built even when hidden so the click handler can always read it; when hidden its text
            // stays empty and the spinner choice is used.
            val typed = EditText(context).apply { tag = "name"; setHint(R.string.enterName); inputType = InputType.TYPE_CLASS_TEXT }
            if (showInputName) layout.addView(typed)
            // The typed name wins once trimmed, so "  Dock 3 " gives "Dock 3"; blank input falls
            // back to the selected AddressItem's name, and to an empty string when the list is
            // empty.
            builder.setMessage(message).setPositiveButton(R.string.ok) { _, _ ->
                val name = typed.text.toString().trim().ifEmpty { (spinner.selectedItem as? AddressItem)?.name.orEmpty() }
                onName?.invoke(name)
            }
        } else {
            val car = field(layout, "car", R.string.car_id, cars)
            val route = field(layout, "route", R.string.track_id, routes)
            val courier = field(layout, "courier", R.string.courier, couriers)
            val time = TextView(context).apply { tag = "start" }
            // Shows the creation time before any pick, so an untouched form submits that time.
            showStart(time)
            layout.addView(time)
            layout.addView(Button(context).apply {
                setText(R.string.beginning)
                setOnClickListener { pickStart(time) }
            })
            // The reader closures run at click time, so Start sends whatever the fields hold when
            // it is pressed.
            builder.setTitle(if (registrationType == 0) R.string.registration_type1 else R.string.registration_type2)
                .setPositiveButton(R.string.start) { _, _ -> onStart?.invoke(car(), route(), courier(), start.time) }
        }
        return builder.create()
    }

    /** Adds a labelled field: a list of [values] when they come from the LBX, else a text box. */
    private fun field(layout: LinearLayout, tag: String, label: Int, values: List<String>): () -> String {
        val context = layout.context
        layout.addView(TextView(context).apply { setText(label) })
        // fromLbx alone decides the widget for all three fields; with an empty list the spinner
        // has no selection and its reader returns an empty string.
        val view: View = if (fromLbx) {
            Spinner(context).apply { adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, values) }
        } else {
            EditText(context).apply { inputType = InputType.TYPE_CLASS_TEXT }
        }
        view.tag = tag
        layout.addView(view)
        // Spinner values are the adapter items' toString; typed values are trimmed, so " WX 1 " is
        // read as "WX 1".
        return { if (view is Spinner) view.selectedItem?.toString().orEmpty() else (view as EditText).text.toString().trim() }
    }

    private fun showStart(view: TextView) {
        // Uses the device locale and a 24-hour clock, so 2:05 PM shows as 14:05.
        view.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(start.time)
    }

    private fun pickStart(view: TextView) {
        // The time picker opens only after a date is set, and both pickers are seeded from start.
        // set(y, m, d) keeps the hour and minute, and m is zero-based as in Calendar. The label
        // refreshes only after both pickers are answered.
        DatePickerDialog(requireContext(), { _, y, m, d ->
            start.set(y, m, d)
            TimePickerDialog(requireContext(), { _, h, min ->
                start.set(Calendar.HOUR_OF_DAY, h)
                start.set(Calendar.MINUTE, min)
                showStart(view)
            }, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), true).show()
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show()
    }

    companion object {
        /**
         * These factories are the only code here that fills the fields onCreateDialog reads; null
         * lists become empty, which gives empty spinners in LBX mode and has no effect in typed
         * mode.
         */
        fun newInstance(
            registrationType: Int, cars: List<String>?, routes: List<String>?, couriers: List<String>?,
            fromLbx: Boolean, onStart: (car: String, route: String, courier: String, startLogDate: Date) -> Unit,
        ) = TrackDialog().also {
            it.registrationType = registrationType
            it.cars = cars.orEmpty()
            it.routes = routes.orEmpty()
            it.couriers = couriers.orEmpty()
            it.fromLbx = fromLbx
            it.onStart = onStart
        }

        fun newInstance(items: List<AddressItem>, showInputName: Boolean, message: String, onName: (String) -> Unit) =
            TrackDialog().also {
                it.addresses = items
                it.showInputName = showInputName
                it.message = message
                it.onName = onName
            }
    }
}
