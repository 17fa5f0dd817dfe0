/*
 * Lists the stored devices of the known models and lets the user block, restore or rename each
 * one. The list is read again from ReportDatabase on every resume; block and restore are sent as
 * commands to StoreDataService, and a new name goes through MainActivity.sendName.
 */
package pl.draterel.store_logger.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import pl.draterel.store_logger.R
import pl.draterel.store_logger.manager.StoreDataService
import unnamed.Device
import unnamed.DeviceType
import unnamed.ReportDatabase
import javax.inject.Inject

/** The stored devices: block or restore one through the service, or send a new name. */
@AndroidEntryPoint(AppCompatActivity::class)
class DevicesActivity : Hilt_DevicesActivity() {
    @Inject
    lateinit var db: ReportDatabase

    /**
     * Replaced as a whole on each reload; the adapter reads it through the closure.
     */
    private var devices: List<Device> = emptyList()
    private val adapter = object : BaseAdapter() {
        override fun getCount() = devices.size
        override fun getItem(position: Int) = devices[position]
        // The device id serves as the stable row id.
        override fun getItemId(position: Int) = devices[position].deviceId.toLong()
        // A fresh row is built on every call, so convertView is never reused.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = row(devices[position])
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.menu_devices)
        findViewById<ListView>(R.id.listViewDevices).adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Reloading here and not only in onCreate shows changes made while another screen was on
        // top.
        reload()
    }

    private fun reload() {
        devices = db.getDevicesByTypes(DeviceType.models)
        // The empty-list text shows only when no device of the listed models is stored.
        findViewById<View>(R.id.textViewEmpty).visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    private fun row(device: Device): View {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(24, 8, 24, 8) }
        row.addView(TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            text = "${device.displayName()}\n${device.model} SN: ${device.serialNumber()}"
            // Removed devices stay listed, faded to half opacity, so they can be restored.
            alpha = if (device.removed) 0.5f else 1f
        })
        row.addView(Button(this).apply {
            setText(if (device.removed) R.string.restore else R.string.block)
            // Buttons that cannot take focus leave the list row able to receive its own focus and
            // clicks.
            isFocusable = false
            // The service receives the command name as the extra "command" and the device id as
            // "deviceId".
            setOnClickListener { command(if (device.removed) "restore" else "block", device.deviceId) }
        })
        row.addView(Button(this).apply {
            setText(R.string.rename)
            isFocusable = false
            setOnClickListener { rename(device) }
        })
        return row
    }

    private fun command(command: String, deviceId: Int) {
        startService(Intent(this, StoreDataService::class.java).putExtra("command", command).putExtra("deviceId", deviceId))
        // The list is read again on the next turn of the main thread, after the service start
        // request has been posted.
        window.decorView.post { reload() }
    }

    private fun rename(device: Device) {
        // The field starts with the current name, and the text is trimmed before sending, so "  A1
        // " is sent as "A1".
        val field = EditText(this).apply { setText(device.name) }
        AlertDialog.Builder(this).setTitle(R.string.rename).setView(field)
            .setPositiveButton(R.string.ok) { _, _ -> MainActivity.sendName(this, field.text.toString().trim()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
