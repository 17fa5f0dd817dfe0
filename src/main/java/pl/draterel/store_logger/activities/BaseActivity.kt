/*
 * Gives the app's screens one shared progress dialog and a Bluetooth check. loadingDialog holds at
 * most one dialog: every show call first dismisses the current one, updateLoadingText changes it
 * in place, and hideLoading or onDestroy closes it.
 */
package pl.draterel.store_logger.activities

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** The app's screens: a blocking progress message, and the Bluetooth state check. */
open class BaseActivity : AppCompatActivity() {
    /**
     * Null whenever no dialog is showing, so updateLoadingText and hideLoading do nothing then.
     */
    private var loadingDialog: AlertDialog? = null

    fun showLoading(message: String) {
        // The old dialog is dismissed first, so showing a new message never stacks a second
        // dialog.
        hideLoading()
        loadingDialog = AlertDialog.Builder(this).setMessage(message).setCancelable(false).show()
    }

    /** Like showLoading, with one button that runs [onClick] and closes the message. */
    fun showLoadingWithButton(message: String, buttonText: String, onClick: () -> Unit) {
        hideLoading()
        loadingDialog = AlertDialog.Builder(this).setMessage(message).setCancelable(false)
            .setPositiveButton(buttonText) { _, _ -> onClick() }
            .show()
    }

    fun updateLoadingText(text: String) {
        loadingDialog?.setMessage(text)
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /** While Bluetooth is off the options menu is rebuilt, so it offers to turn Bluetooth on. */
    fun checkBluetoothState() {
        // A device without Bluetooth has no adapter here, and then nothing happens.
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (adapter != null && !adapter.isEnabled) {
            invalidateOptionsMenu()
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed before the activity goes away, so it does not outlive the window
        // it is attached to.
        hideLoading()
        super.onDestroy()
    }
}
