/*
 * Stateless helpers for Android screens: permission, feature, location, network and Play services
 * checks, a Bluetooth switch, text shaping for clock strings, logger names and padding, view
 * fades, file zipping and a one-call alert. Each function stands alone and keeps nothing between
 * calls.
 */
@file:JvmName("Utils")

package unnamed

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.File
import java.text.Normalizer
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun hasPermission(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * UPDATE_CURRENT replaces the extras of a matching pending intent; recent Android releases require
 * a mutability flag, and IMMUTABLE fills that need.
 */
fun pendingIntentFlags() = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

fun isBleSupported(context: Context) = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

fun isPlayServicesAvailable(context: Context) =
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

fun isLocationEnabled(context: Context): Boolean {
    // A missing service reads as disabled location instead of throwing.
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
    return LocationManagerCompat.isLocationEnabled(manager)
}

fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    // No active network, or one without capabilities, gives false; NET_CAPABILITY_INTERNET is what
    // the network declares, not a tested connection.
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

@SuppressLint("MissingPermission")
fun enableBluetooth(context: Context, enable: Boolean) {
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return
    // A SecurityException is logged and not rethrown, and a missing adapter returns at once, so
    // callers learn nothing about the outcome.
    try {
        @Suppress("DEPRECATION")
        if (enable) adapter.enable() else adapter.disable()
    } catch (e: SecurityException) {
        Log.error("Bluetooth switch refused: ${e.message}")
    }
}

/**
 * A null versionName becomes an empty string.
 */
fun getAppVersion(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

/** Seconds as minutes and seconds, e.g. 125 gives "2:05". */
fun secToMinuteClock(seconds: Int) = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)

/**
 * Prepares a name for a logger that stores plain ASCII: with [asciiOnly] accents are dropped
 * ("Łódź" gives "Lodz") and other characters become '_'; [upperCase] also capitalises it.
 */
fun normalize(text: String, asciiOnly: Boolean, upperCase: Boolean): String {
    var result = text
    // Works per UTF-16 char, so anything left outside printable ASCII 32..126 becomes '_': a tab
    // gives one '_', and an emoji, being two chars, gives "__".
    if (asciiOnly) {
        // ł and Ł are swapped by hand because NFD does not split the stroke from the letter; NFD
        // then moves other accents into combining marks that the \p{M} pass removes, so "Zażółć"
        // gives "Zazolc".
        result = Normalizer.normalize(result.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
            .map { if (it.code in 32..126) it else '_' }.joinToString("")
    }
    // Locale.US keeps uppercasing independent of the device locale, so 'i' always becomes 'I'.
    return if (upperCase) result.uppercase(Locale.US) else result
}

/** Pads text on the left with spaces to [width] characters. */
fun pad(text: String, width: Int) = text.padStart(width, ' ')

/**
 * A null Editable yields an empty string.
 */
fun getText(editText: EditText) = editText.text?.toString().orEmpty()

fun fadeIn(view: View, listener: Animator.AnimatorListener?) {
    // Only alpha changes and visibility is untouched; the listener replaces any earlier one on
    // this view's animator, so passing null clears it.
    view.animate().alpha(1f).setDuration(300).setListener(listener)
}

fun fadeOut(view: View, listener: Animator.AnimatorListener?) {
    view.animate().alpha(0f).setDuration(300).setListener(listener)
}

/** Packs the files at [paths] into the zip file [target], replacing it. */
fun zipFiles(paths: Array<String>, target: File) {
    // Creates missing parent folders; opening the stream truncates an existing target.
    target.parentFile?.mkdirs()
    ZipOutputStream(target.outputStream()).use { zip ->
        for (path in paths) {
            val file = File(path)
            // Entries keep only the file name, so two paths ending in the same name make
            // ZipOutputStream throw a duplicate-entry ZipException.
            zip.putNextEntry(ZipEntry(file.name))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }
}

/**
 * A plain alert with an optional "no" button and an optional check box; [onCheckbox] runs when
 * the box is ticked as the dialog is answered.
 */
fun androidx.fragment.app.FragmentActivity.showAlert(
    message: String,
    negativeText: String? = null,
    positiveText: String = getString(pl.draterel.store_logger.R.string.ok),
    checkboxText: String? = null,
    onPositive: () -> Unit = {},
    onCheckbox: () -> Unit = {},
) {
    // The box exists only when checkboxText is given, and its state is read only when a button is
    // pressed.
    val checkBox = checkboxText?.let { CheckBox(this).apply { text = it } }
    val builder = AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(positiveText) { _, _ ->
            if (checkBox?.isChecked == true) onCheckbox()
            onPositive()
        }
    // Without negativeText there is no second button. With it, a ticked box still runs onCheckbox
    // but onPositive does not. Closing by back or an outside tap runs neither.
    if (negativeText != null) {
        builder.setNegativeButton(negativeText) { _, _ -> if (checkBox?.isChecked == true) onCheckbox() }
    }
    if (checkBox != null) builder.setView(checkBox)
    builder.show()
}
