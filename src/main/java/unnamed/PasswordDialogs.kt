/*
 * Three password prompts built on AlertDialog. One checks the typed text against a given password
 * and reports whether it matches, one hands back a single typed password, and one hands back two
 * typed passwords. Each is made by its newInstance, which stores the callback and any data in
 * fields rather than in arguments. Cancel closes any of them without calling anything.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import pl.draterel.store_logger.R

/**
 * Each call makes a new masked text field, so every prompt, and each of the two fields in the
 * change dialog, keeps its own text.
 */
private fun passwordField(dialog: DialogFragment) = EditText(dialog.requireContext()).apply {
    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
}

/** Asks for the app password; onResult tells whether the typed one matches. */
class PasswordDialog : DialogFragment() {
    /**
     * Until newInstance sets them, the result callback does nothing and the expected password is
     * empty.
     */
    private var onResult: (Boolean) -> Unit = {}
    private var password = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val field = passwordField(this)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.password)
            .setView(field)
            .setPositiveButton(R.string.ok) { _, _ -> onResult(field.text.toString() == password) }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(onResult: (Boolean) -> Unit, password: String) = PasswordDialog().also {
            it.onResult = onResult
            it.password = password
        }
    }
}

/** Asks for a logger's password, to unlock it. */
class PasswordFragment : DialogFragment() {
    fun interface Callback {
        fun onPassword(password: String)
    }

    private var callback: Callback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val field = passwordField(this)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.alertUnlockMode)
            .setView(field)
            .setPositiveButton(R.string.ok) { _, _ -> callback?.onPassword(field.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(callback: Callback) = PasswordFragment().also { it.callback = callback }
    }
}

/** Asks for a logger's new password twice. */
class ChangePasswordFragment : DialogFragment() {
    fun interface Callback {
        fun onPasswords(first: String, confirm: String)
    }

    private var callback: Callback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val first = passwordField(this)
        val confirm = passwordField(this)
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(first)
            addView(confirm)
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.aldert_changePassword)
            .setView(layout)
            .setPositiveButton(R.string.ok) { _, _ -> callback?.onPasswords(first.text.toString(), confirm.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(callback: Callback) = ChangePasswordFragment().also { it.callback = callback }
    }
}
