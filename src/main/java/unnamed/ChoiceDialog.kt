/*
 * Shows a list dialog as a DialogFragment and reports the outcome to the optional listener: a
 * picked position, the negative button, or a cancel.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A titled list of choices; the picked position goes to onItemSelected. */
class ChoiceDialog(
    private val listener: DialogListener? = null,
    private val title: String = "",
    private val cancelText: String = "",
    private val items: Array<String> = emptyArray(),
    private val selected: Int? = null,
) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext()).setTitle(title)
        if (selected != null) {
            // With a selection, the checked row is marked and the dialog must be dismissed here,
            // because tapping a single-choice row does not close it. Plain items close the dialog
            // themselves.
            builder.setSingleChoiceItems(items, selected) { d, which -> d.dismiss(); listener?.onItemSelected(which) }
        } else {
            builder.setItems(items) { _, which -> listener?.onItemSelected(which) }
        }
        return builder.setNegativeButton(cancelText) { _, _ -> listener?.onNegative() }.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Fires on a back press or an outside touch, separately from the negative button's
        // onNegative.
        listener?.onCancel()
    }
}
