/*
 * Holds the settings as public fields, loaded from the "configIds" preferences file when the
 * singleton is made. Callers change the fields and call save to write them all back at once. Apart
 * from these fields, it keeps a set of disabled device ids, which is read and written straight
 * from the file on each call. A device therefore counts as enabled unless it was removed.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.hilt.android.qualifiers.ApplicationContext;

/**
 * The app's settings, kept in the SharedPreferences file {@link #getFileName()} (shared with the
 * service's counters). The fields are read once when the object is made; SettingsActivity changes
 * them and calls {@link #save()}.
 */
@Singleton
public class Prefs {
    private static final String FILE_NAME = "configIds";

    private final SharedPreferences preferences;

    /**
     * The LBX connection settings; each reads as empty when it was never saved.
     */
    public String lbxName;
    public String lbxAddress;
    public String lbxKey;
    /** 0: the courier types the track; 1: cars, routes and couriers come from the LBX. */
    public int trackMode;
    /** 0: Start asks for the registration type; 1: always type 0. */
    public int registrationMode;
    /** 1: the main screen offers searching for nearby loggers and adding them. */
    public int searchAndAddMode;
    /** 0: every logger records from the track start; 1: each logger by pickup and delivery. */
    public int recordingMode;
    /** Which addresses pickup and delivery ask for: 0 none, 1 pickup, 2 delivery, 3 both. */
    public int addressMode;
    /** 1: an address may also be typed, not only picked from the list. */
    public int addressInput;
    /** 0: alarms only notify; 1: they also sound. */
    public int alarmMode;
    public boolean configFinalized;

    @Inject
    public Prefs(@ApplicationContext Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Every setting falls back to empty, 0 or false when it was never saved, so a fresh
        // install starts with every mode at 0.
        lbxName = preferences.getString("lbxName", "");
        lbxAddress = preferences.getString("lbxAddress", "");
        lbxKey = preferences.getString("lbxKey", "");
        trackMode = preferences.getInt("trackMode", 0);
        registrationMode = preferences.getInt("registrationMode", 0);
        searchAndAddMode = preferences.getInt("searchAndAddMode", 0);
        recordingMode = preferences.getInt("recordingMode", 0);
        addressMode = preferences.getInt("addressMode", 0);
        addressInput = preferences.getInt("addressInput", 0);
        alarmMode = preferences.getInt("alarmMode", 0);
        configFinalized = preferences.getBoolean("configFinalized", false);
    }

    public static String getFileName() {
        return FILE_NAME;
    }

    public void save() {
        // All fields are written, changed or not, in one apply, which updates the in-memory
        // preferences at once and writes the file in the background.
        preferences.edit()
                .putString("lbxName", lbxName)
                .putString("lbxAddress", lbxAddress)
                .putString("lbxKey", lbxKey)
                .putInt("trackMode", trackMode)
                .putInt("registrationMode", registrationMode)
                .putInt("searchAndAddMode", searchAndAddMode)
                .putInt("recordingMode", recordingMode)
                .putInt("addressMode", addressMode)
                .putInt("addressInput", addressInput)
                .putInt("alarmMode", alarmMode)
                .putBoolean("configFinalized", configFinalized)
                .apply();
    }

    public boolean isConfigFinalized() {
        // Returns the field, not the file, so it reflects changes made since loading even before
        // save is called.
        return configFinalized;
    }

    private Set<String> disabledDevices() {
        // Returns a copy, since the set that getStringSet returns must not be modified; a missing
        // set reads as empty.
        return new HashSet<>(preferences.getStringSet("disabledDevices", new HashSet<>()));
    }

    /** A device added from the search is enabled again if it was removed before. */
    public void addDeviceId(int id) {
        Set<String> ids = disabledDevices();
        ids.remove(String.valueOf(id));
        preferences.edit().putStringSet("disabledDevices", ids).apply();
    }

    public void removeDevice(int id) {
        Set<String> ids = disabledDevices();
        // Adding an id that is already in the set leaves the set as it was.
        ids.add(String.valueOf(id));
        preferences.edit().putStringSet("disabledDevices", ids).apply();
    }

    public boolean isDeviceEnabled(int id) {
        // Any id never removed, including an unknown one, counts as enabled.
        return !disabledDevices().contains(String.valueOf(id));
    }
}
