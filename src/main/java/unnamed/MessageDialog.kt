/*
 * Builds an alert with a message and optional negative and positive buttons from the texts that
 * newInstance puts in the fragment arguments. Button clicks call the listener's onPositive or
 * onNegative. Cancelling by the back key or a touch outside calls its onCancel instead. The dialog
 * must be made through newInstance, because onCreateDialog requires arguments and the listener is
 * set only there.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A message with up to two buttons, answering through its DialogListener. */
class MessageDialog : DialogFragment() {
    private var listener: DialogListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext()).setMessage(args.getString(MESSAGE))
        // A button is added only when its text is not null, so a null positive or negative text
        // leaves that button out of the dialog.
        args.getString(POSITIVE)?.let { builder.setPositiveButton(it) { _, _ -> listener?.onPositive() } }
        args.getString(NEGATIVE)?.let { builder.setNegativeButton(it) { _, _ -> listener?.onNegative() } }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel()
    }

    companion object {
        private const val MESSAGE = "message"
        private const val NEGATIVE = "negative"
        private const val POSITIVE = "positive"

        @JvmStatic
        fun newInstance(listener: DialogListener?, message: String?, negativeText: String?, positiveText: String?): MessageDialog {
            val dialog = MessageDialog()
            dialog.listener = listener
            dialog.arguments = Bundle().apply {
                putString(MESSAGE, message)
                putString(NEGATIVE, negativeText)
                putString(POSITIVE, positiveText)
            }
            return dialog
        }
    }
}
