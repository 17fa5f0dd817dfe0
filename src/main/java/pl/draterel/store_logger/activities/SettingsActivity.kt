/*
 * Loads the stored settings and app password into the form and writes them all back when Save is
 * pressed. Text fields are trimmed, spinners are stored as their selected positions and the
 * checkbox as 1 or 0; Prefs are saved first, then the password through PasswordManager, and the
 * screen closes.
 */
package pl.draterel.store_logger.activities

import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import dagger.hilt.android.AndroidEntryPoint
import pl.draterel.store_logger.R
import unnamed.PasswordManager
import unnamed.Prefs
import javax.inject.Inject

/** Edits the app settings and the app password; saving finalizes the configuration. */
@AndroidEntryPoint(AppCompatActivity::class)
class SettingsActivity : Hilt_SettingsActivity() {
    @Inject
    lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.menu_settings)
        // Passwords are kept by PasswordManager, apart from Prefs.
        val passwords = PasswordManager(this)
        val name = findViewById<EditText>(R.id.editLbxName)
        val address = findViewById<EditText>(R.id.editLbxAddress)
        val key = findViewById<EditText>(R.id.editLbxKey)
        val password = findViewById<EditText>(R.id.editPassword)
        val trackMode = findViewById<Spinner>(R.id.spinnerTrackMode)
        val registrationMode = findViewById<Spinner>(R.id.spinnerRegistrationMode)
        val searchAndAddMode = findViewById<Spinner>(R.id.spinnerSearchAndAddMode)
        val recordingMode = findViewById<Spinner>(R.id.spinnerRecordingMode)
        val addressMode = findViewById<Spinner>(R.id.spinnerAddressMode)
        val alarmMode = findViewById<Spinner>(R.id.spinnerAlarmMode)
        val addressInput = findViewById<CheckBox>(R.id.checkAddressInput)
        name.setText(prefs.lbxName)
        address.setText(prefs.lbxAddress)
        key.setText(prefs.lbxKey)
        password.setText(passwords.password())
        // Stored modes are spinner positions, so each must be a valid index into that spinner's
        // entries.
        trackMode.setSelection(prefs.trackMode)
        registrationMode.setSelection(prefs.registrationMode)
        searchAndAddMode.setSelection(prefs.searchAndAddMode)
        recordingMode.setSelection(prefs.recordingMode)
        addressMode.setSelection(prefs.addressMode)
        alarmMode.setSelection(prefs.alarmMode)
        // Only 1 checks the box; any other stored value leaves it unchecked.
        addressInput.isChecked = prefs.addressInput == 1
        // Nothing is written until this button; leaving by the up arrow drops the edits.
        findViewById<android.view.View>(R.id.buttonSaveSettings).setOnClickListener {
            prefs.lbxName = name.text.toString().trim()
            prefs.lbxAddress = address.text.toString().trim()
            prefs.lbxKey = key.text.toString().trim()
            prefs.trackMode = trackMode.selectedItemPosition
            prefs.registrationMode = registrationMode.selectedItemPosition
            prefs.searchAndAddMode = searchAndAddMode.selectedItemPosition
            prefs.recordingMode = recordingMode.selectedItemPosition
            prefs.addressMode = addressMode.selectedItemPosition
            prefs.alarmMode = alarmMode.selectedItemPosition
            prefs.addressInput = if (addressInput.isChecked) 1 else 0
            // Every save marks the configuration as finalized, even when nothing changed.
            prefs.configFinalized = true
            // The fields above are only assigned in Prefs; save writes them out.
            prefs.save()
            // The password is taken untrimmed, unlike the text fields.
            passwords.setPassword(password.text.toString())
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
