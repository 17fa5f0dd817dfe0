/*
 * PermissionHelper lists which needed permissions are not yet granted: fine location and, from
 * Android 12, Bluetooth scan and connect. PermissionDialog explains why they are needed. On Next
 * it requests the permissions it was given and reports through its callback whether every one was
 * granted, while Cancel reports false at once.
 */
package unnamed

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import pl.draterel.store_logger.R

object PermissionConfig {
    /** The service records GPS while the app is in the background. */
    @JvmStatic
    fun requiresBackgroundLocation() = true
}

/** The runtime permissions a logger's Bluetooth connection needs that are not granted yet. */
class PermissionHelper(private val context: Context) {
    fun getPermissions(): Array<String> {
        val needed = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // The Bluetooth scan and connect runtime permissions exist only from Android 12, so older
        // versions ask for location alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed += Manifest.permission.BLUETOOTH_SCAN
            needed += Manifest.permission.BLUETOOTH_CONNECT
        }
        return needed.filter { !hasPermission(context, it) }.toTypedArray()
    }

    fun isRequired() = getPermissions().isNotEmpty()
}

/** Explains and requests the missing permissions; the callback hears whether all were granted. */
class PermissionDialog : DialogFragment() {
    fun interface Callback {
        fun onResult(granted: Boolean)
    }

    private var callback: Callback? = null
    private var permissions: Array<String> = emptyArray()
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.dialog_location_required)
            .setPositiveButton(R.string.next) { _, _ -> requestPermissions() }
            .setNegativeButton(R.string.cancel) { _, _ -> callback?.onResult(false) }
            .create()

    /** Registered on the activity, so the answer still arrives after this dialog is gone. */
    private fun requestPermissions() {
        // The callback is copied to a local so the result lambda holds it without reading it from
        // the fragment.
        val answer = callback
        // Declared before registering so that the result lambda can unregister the very launcher
        // it belongs to. A launcher registered straight on the registry is not tied to a lifecycle
        // and stays until it is unregistered.
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = requireActivity().activityResultRegistry.register(KEY, ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher?.unregister()
            // True only if every requested permission was granted; with no permissions requested,
            // all() is true.
            answer?.onResult(result.values.all { it })
        }
        launcher.launch(permissions)
    }

    companion object {
        private const val KEY = "permission_dialog"

        @JvmStatic
        fun newInstance(callback: Callback, permissions: Array<String>) = PermissionDialog().also {
            it.callback = callback
            it.permissions = permissions
        }
    }
}
