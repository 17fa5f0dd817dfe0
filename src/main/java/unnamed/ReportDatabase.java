/*
 * Stores sensor devices, their per-input reports, delivery tracks and GPS fixes in one SQLite
 * database, plus one measurement table per device input named deviceId_inputType. Incoming
 * Measurement packets go through saveMeasurements, which picks the inputs a packet carries and
 * hands each sample to insertMeasurement for time rounding, duplicate filtering and an upsert.
 * Device saves first settle name clashes in refreshDeviceNames, then create report rows and their
 * tables through createReports and saveReport, and then upsert the device row. Static caches of
 * removal state and last stored sample times are shared by all instances and are updated alongside
 * the rows they mirror. onCreate builds the current schema and onUpgrade migrates older files step
 * by step up to version 18.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import pl.draterel.store_logger.activities.MainActivity;

public class ReportDatabase extends SQLiteOpenHelper {
    /**
     * Cache of each deviceId's removed state, filled lazily by isDeviceRemoved and written
     * directly by deleteDevice, removeDevice, restoreDevice and saveDevice; being static, it is
     * shared by every instance and outlives close().
     */
    public static final SparseBooleanArray removedFlags = new SparseBooleanArray();
    /**
     * Last stored sample time per device input, keyed by m.id + 10000000 * inputType, so device 42
     * with input 3 uses key 30000042. insertMeasurement reads it with -1 as the missing value and
     * seeds it from getLatestTimestamp.
     */
    public static SparseIntArray lastTimestamps = new SparseIntArray();
    /**
     * Handed to SQLiteOpenHelper; opening a file stored with a lower version runs onUpgrade, whose
     * last step is the oldVersion < 18 block.
     */
    public static final int DATABASE_VERSION = 18;
    /**
     * Newest sample time per device across all of its inputs, keyed by the deviceId as a String
     * with Integer values; insertMeasurement replaces an entry only with a larger time.
     */
    public static HashMap latestTimestamps = new HashMap<>();
    /**
     * Used by saveReport for SharedPreferences and passed to the MainActivity request calls;
     * close() sets it to null.
     */
    public Context context;

    /**
     * Column list shared by the report queries; readReport reads by position, so index 0 is
     * report.id, 7 is alarmTemperatureLow1, 19 is configId and 24 is report.alarmBin2Time, and
     * inserting or reordering names here shifts every index it uses. The report. prefixes keep the
     * names unambiguous when joined with trackDevice, which has name, deviceId, deviceTypeName and
     * alarmBin columns of its own.
     */
    public final String reportColumns = "report.id, report.name, report.input, report.deviceId, report.inputType, report.deviceType, report.tableName," +
            " alarmTemperatureLow1, alarmTemperatureHigh1, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, alarmTemperatureHigh3," +
            " alarmTemperatureLow4, alarmTemperatureHigh4,alarmHumidityLow, alarmHumidityHigh, alarmDoor1, alarmDoor2, configId, report.deviceTypeName," +
            " alarmPressureLow, alarmPressureHigh, report.alarmBin1Time, report.alarmBin2Time";
    /**
     * Column list for device queries that readDevice reads by position: 0 deviceId, 2 name, 7
     * typeName, 8 removed, 11 id and 19 alarmBin2Time, so changes here must be mirrored there.
     */
    public final String deviceColumns = "deviceId, deviceType, name, alarmTemperatureLow1, alarmTemperatureHigh1, alarmHumidityLow, alarmHumidityHigh, typeName, removed," +
            " inputTypes, resultFlags, id, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, alarmTemperatureHigh3," +
            " alarmPressureLow, alarmPressureHigh, alarmBin1Time, alarmBin2Time";

    public ReportDatabase(Context context) {
        // Names the file data.sqlite; SQLiteOpenHelper opens it lazily on the first
        // getReadableDatabase or getWritableDatabase call, which then runs onCreate or onUpgrade.
        super(context, "data.sqlite", null, DATABASE_VERSION);
        this.context = context;
        // Write-ahead logging lets reads proceed while writes such as measurement inserts are in
        // progress.
        setWriteAheadLoggingEnabled(true);
        // setLookasideConfig exists from API 27, so older devices keep the default; the arguments
        // are a 256-byte slot size and 1024 slots per connection.
        if (Build.VERSION.SDK_INT >= 27) {
            setLookasideConfig(256, 1024);
        }
    }

    /**
     * Cuts the text from the last underscore on: '12_3' gives '12', 'a_b_c' gives 'a_b', and a
     * name with no underscore comes back unchanged. fixTableNames uses it to strip suffixes from
     * stored names.
     */
    public static String stripSuffix(final String tableName) {
        final int i = tableName.lastIndexOf('_');

        if (i != -1) {
            return tableName.substring(0, i);
        }

        return tableName;
    }

    /**
     * Reads the report for a name; when several rows share it, one per inputType, the loop keeps
     * the last row the cursor returns, and null comes back when none match.
     */
    public Report getReportByName(String name) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + reportColumns + " FROM report WHERE name = ?", new String[]{name});
        cursor.moveToFirst();

        Report report = null;
        while (!cursor.isAfterLast()) {
            report = readReport(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return report;
    }

    /**
     * Deletes the device rows for this deviceId whatever their deviceType, then caches it as not
     * removed so isDeviceRemoved answers without a query.
     */
    public void deleteDevice(Device device) {
        SQLiteDatabase db = getWritableDatabase();

        db.delete("device", "deviceId = ?", new String[]{String.valueOf(device.deviceId)});
        removedFlags.append(device.deviceId, false);
        // Lets another live device with a matching alternate name take that name now that this one
        // is gone.
        reassignDeviceName(device);
    }

    /**
     * Returns the report's configId, or 0 when no report has this id; saveReport copies it so
     * replacing a report row keeps the value.
     */
    public final int getConfigId(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT configId FROM report WHERE id = ?", new String[]{String.valueOf(id)});
        cursor.moveToFirst();

        int configId = 0;
        while (!cursor.isAfterLast()) {
            configId = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return configId;
    }

    /**
     * Looks up the report id for a name and inputType, returning 0 when absent; saveReport treats
     * any value above 0 as an existing report.
     */
    public int findReportId(String deviceName, int inputType) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM report WHERE name = ? AND inputType = ?", new String[]{deviceName, String.valueOf(inputType)});
        cursor.moveToFirst();

        int id = 0;
        while (!cursor.isAfterLast()) {
            id = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return id;
    }

    /**
     * Highest report id, or 0 on an empty table; saveReport adds one to it when it makes a new
     * report.
     */
    public final int getLastReportId() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM report ORDER BY id DESC LIMIT 1;", null);
        cursor.moveToFirst();

        int id = 0;
        while (!cursor.isAfterLast()) {
            id = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return id;
    }

    public ArrayList getReportsForTrack(int trackId) {
        SQLiteDatabase db = getReadableDatabase();
        // The WHERE on trackDevice.trackId discards report rows without a matching link, so only
        // reports whose name is linked to the track come back, ordered by report id, one row per
        // matching link.
        Cursor cursor = db.rawQuery("SELECT " + reportColumns +
                " FROM report LEFT JOIN trackDevice ON report.name = trackDevice.name WHERE trackDevice.trackId = ? ORDER BY id", new String[]{String.valueOf(trackId)});
        ArrayList reports = readReports(cursor);
        cursor.close();
        return reports;
    }

    /**
     * Removes the track row first and then its device links in trackDevice.
     */
    public void deleteTrack(Track track) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("track", "id = ?", new String[]{String.valueOf(track.id)});
        db.delete("trackDevice", "trackId = ?", new String[]{String.valueOf(track.id)});
    }

    /**
     * Walks the cursor from its first row and turns each row into a Report; the caller still owns
     * and closes the cursor.
     */
    public final ArrayList readReports(Cursor cursor) {
        ArrayList reports = new ArrayList<>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Report report = readReport(cursor);
            reports.add(report);
            cursor.moveToNext();
        }

        return reports;
    }

    /**
     * The per-input measurement table name is built from deviceId and inputType, e.g. device 42
     * with input 5 gives '42_5', the same name saveReport uses when it creates the table.
     */
    public final String buildTableName(int deviceId, String deviceName, int inputType) {
        return deviceId + "_" + inputType;
    }

    /**
     * Maps a SELECT * row of track by column position in onCreate order: 0 id, 1 car, 2 route, 3
     * courier, 4 timestampStart, 5 timestamp, 6 timestampEnd, 7 gpsDistance.
     */
    public final Track readTrack(Cursor cursor) {
        Track track = new Track();
        track.id = cursor.getInt(0);
        track.car = cursor.getString(1);
        track.route = cursor.getString(2);
        track.courier = cursor.getString(3);
        track.timestampStart = cursor.getInt(4);
        track.timestamp = cursor.getInt(5);
        track.timestampEnd = cursor.getInt(6);
        track.gpsDistance = cursor.getInt(7);
        // finished is 1 exactly when start and end times are equal, the same test
        // getFinishedTracks applies in SQL; insertTrack writes one time to all three columns, so a
        // new track meets it until updateTrackEnd stores a different end.
        track.finished = track.timestampStart == track.timestampEnd ? 1 : 0;
        return track;
    }

    /**
     * Drops each table whose name still ends in '_0'; onUpgrade calls it right after
     * renameOldTables, so the tables left to drop are those the rename could not move.
     */
    public final void dropOldTables(final SQLiteDatabase db) {
        final Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        if (c.moveToFirst()) {
            do {
                final String tableName = c.getString(0);

                if (tableName.endsWith("_0")) {
                    try {
                        // The quotes let digit-led names such as '42_0' act as identifiers; a
                        // failure is ignored so one table does not stop the rest of the loop.
                        db.execSQL("DROP TABLE '" + tableName + "';");
                    } catch (final Exception e) {
                        // do nothing
                    }
                }
            } while (c.moveToNext());

            c.close();
        }
    }

    /**
     * order is appended raw after ORDER BY id, so it must be an SQL direction such as ASC or DESC;
     * null returns the rows without any ORDER BY.
     */
    public ArrayList<Track> getTracks(String order) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor;

        if (order != null) {
            cursor = db.rawQuery("SELECT * FROM track ORDER BY id " + order, new String[]{});
        } else {
            cursor = db.rawQuery("SELECT * FROM track", new String[]{});
        }

        cursor.moveToFirst();

        ArrayList tracks = new ArrayList<>();

        while (!cursor.isAfterLast()) {
            Track track = readTrack(cursor);
            tracks.add(track);
            cursor.moveToNext();
        }

        cursor.close();

        return tracks;
    }

    /**
     * Adds 1 to the stored configId of one report inside SQL, so no read is needed first; no row
     * changes when the id is absent.
     */
    public void incrementConfigId(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE report SET configId = configId + 1 WHERE id = " + id);
    }

    /**
     * Stores sample i of m in the table for inputType. Unless m.timeUnset, its time is snapped to
     * the nearest multiple of m.step and the sample is dropped when that time lies in the future
     * or does not advance past the cached last time; the value is then upserted by timestamp and
     * both time caches are updated.
     */
    public final void insertMeasurement(SQLiteDatabase db, int inputType, Measurement m, int i) {
        int timestamp = m.timestamps[i];

        if (!m.timeUnset) {
            // Rounds to the nearest step: with step 60, time 170 gives round(2.83) = 3, so 180,
            // and time 125 gives round(2.08) = 2, so 120.
            int div = (int) (Math.round(timestamp * 1.0 / m.step) * m.step);

            // The rounded time replaces the raw one in m.timestamps only if it is not later than
            // the current time in epoch seconds; a sample that would land in the future returns
            // here without writing.
            if (timestamp - div <= m.step / 2 && div <= System.currentTimeMillis() / 1000L) {
                m.timestamps[i] = div;
            } else {
                return;
            }

            // The cache key mixes device and input, e.g. id 42 with inputType 3 gives 30000042; -1
            // means nothing is cached for that pair yet.
            int lastTs = ReportDatabase.lastTimestamps.get(m.id + 10000000 * inputType, -1);

            // A sample at the cached time is already stored.
            if (lastTs == m.timestamps[i]) {
                return;
            }

            // A cache miss or 0 is refilled from the table's newest visible timestamp; the local
            // lastTs keeps its earlier value, so the checks below still compare against -1 or 0 on
            // this call.
            if (lastTs <= 0) {
                lastTimestamps.put(m.id + 10000000 * inputType, getLatestTimestamp(m.name, m.id, inputType));
            }

            int firstTs = m.timestamps[i];

            // Rounded times are multiples of the step, so this drops samples older than the cached
            // one: with step 60 and cached 180, a new 120 gives -60 < 60 and returns, while a new
            // 240 gives 60 and moves the cache to 240. A lastTs of -1 skips the check.
            if (firstTs - lastTs < m.step && lastTs != -1) {
                return;
            } else if (lastTs < firstTs) {
                lastTimestamps.put(m.id + 10000000 * inputType, firstTs);
            }
        }

        // Sensor readings are kept as integer tenths and battery as a percentage: 21.37 degrees
        // becomes (int) 213.7 = 213 and a battery level of 0.87 becomes 87.
        ContentValues values = new ContentValues();
        values.put("deviceId", m.id);
        values.put("isAltTemp", m.isAltTemp());
        values.put("battery", (int) (m.batteryLevel * 100));
        values.put("timestamp", m.timestamps[i]);
        values.put("step", m.step);

        // inputType picks the array: 1 temperatures, 3 humidities, 4 pressures, 5 and 6 the two
        // external temperatures, all scaled by 10, while 7 and 8 are the binary inputs stored
        // unscaled; any other type leaves value out of the row.
        if (inputType == 1) {
            values.put("value", (int) (m.temperatures[i] * 10));
        } else if (inputType == 3) {
            values.put("value", (int) (m.humidities[i] * 10));
        } else if (inputType == 4) {
            values.put("value", (int) (m.pressures[i] * 10));
        } else if (inputType == 5) {
            values.put("value", (int) (m.extTemperatures1[i] * 10));
        } else if (inputType == 6) {
            values.put("value", (int) (m.extTemperatures2[i] * 10));
        } else if (inputType == 7) {
            values.put("value", (int) m.bin1[i]);
        } else if (inputType == 8) {
            values.put("value", (int) m.bin2[i]);
        }

        // CONFLICT_REPLACE on the timestamp primary key overwrites a stored row with the same time
        // instead of failing; the quotes let the digit-led table name be used.
        db.insertWithOnConflict("'" + buildTableName(m.id, m.name, inputType) + "'", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // Raises the device's newest sample time across inputs; a missing entry is created with
        // this sample's time.
        Integer timestampStr = (Integer) ReportDatabase.latestTimestamps.get("" + m.id);

        if (timestampStr == null || timestampStr < m.timestamps[i]) {
            ReportDatabase.latestTimestamps.put("" + m.id, m.timestamps[i]);
        }
    }

    /**
     * Answers from removedFlags when the deviceId is cached; otherwise reads the removed column,
     * counting 1 as removed and a missing row as not removed, and caches the answer. With rows for
     * several deviceTypes, the last one read decides.
     */
    public boolean isDeviceRemoved(int deviceId) {
        if (removedFlags.indexOfKey(deviceId) >= 0) {
            return removedFlags.get(deviceId);
        }

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery("SELECT removed FROM device WHERE deviceId = ?", new String[]{deviceId + ""});

        c.moveToFirst();

        boolean result = false;

        while (!c.isAfterLast()) {
            result = c.getInt(0) == 1;
            c.moveToNext();
        }

        // append is the SparseArray put tuned for keys added in rising order; it still replaces
        // the value of an existing key.
        ReportDatabase.removedFlags.append(deviceId, result);

        c.close();

        return result;
    }

    /**
     * Reads a row by position in reportColumns; positions 6, 13, 14, 17 and 18 are not read, and
     * thresholds stored as tenths are divided by 10, so 213 becomes 21.3.
     */
    public final Report readReport(Cursor cursor) {
        Report report = new Report();
        report.id = cursor.getInt(0);
        report.name = cursor.getString(1);
        report.input = cursor.getInt(2);
        report.deviceId = cursor.getInt(3);
        report.inputType = cursor.getInt(4);
        report.deviceType = cursor.getInt(5);
        report.alarmTemperatureLow1 = cursor.getInt(7) / 10.0f;
        report.alarmTemperatureHigh1 = cursor.getInt(8) / 10.0f;
        report.alarmTemperatureLow2 = cursor.getInt(9) / 10.0f;
        report.alarmTemperatureHigh2 = cursor.getInt(10) / 10.0f;
        report.alarmTemperatureLow3 = cursor.getInt(11) / 10.0f;
        report.alarmTemperatureHigh3 = cursor.getInt(12) / 10.0f;
        report.alarmHumidityLow = cursor.getInt(15) / 10.0f;
        report.alarmHumidityHigh = cursor.getInt(16) / 10.0f;
        report.configId = cursor.getInt(19);
        report.deviceTypeName = cursor.getString(20);
        report.alarmPressureLow = cursor.getInt(21) / 10.0f;
        report.alarmPressureHigh = cursor.getInt(22) / 10.0f;
        report.alarmBin1Time = cursor.getInt(23);
        report.alarmBin2Time = cursor.getInt(24);
        return report;
    }

    /**
     * Sets only timestampEnd; once it differs from timestampStart the track no longer counts as
     * finished in readTrack or getFinishedTracks.
     */
    public void updateTrackEnd(int id, int timestamp) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("timestampEnd", timestamp);

        db.update("track", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Renames each table ending in '_0' by removing every '_0' in its name, so '42_0' becomes
     * '42'. A rename that throws, for example because a table with the target name already exists,
     * is ignored and the table stays for dropOldTables.
     */
    public final void renameOldTables(final SQLiteDatabase db) {
        final Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        if (c.moveToFirst()) {
            do {
                final String tableName = c.getString(0);

                if (tableName.endsWith("_0")) {
                    try {
                        db.execSQL("ALTER TABLE '" + tableName + "' RENAME TO '" + tableName.replace("_0", "") + "';");
                    } catch (final Exception e) {
                        // do nothing
                    }
                }
            } while (c.moveToNext());

            c.close();
        }
    }

    /**
     * Clears the removed flag and stores whatever name refreshDeviceNames settled on, which may be
     * the alternate name or one marked as conflicting; the cache is updated to match.
     */
    public void restoreDevice(Device device) {
        refreshDeviceNames(device);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", device.name);
        values.put("removed", 0);
        db.update("device", values, "deviceId = ?", new String[]{String.valueOf(device.deviceId)});
        removedFlags.append(device.deviceId, false);
    }

    /**
     * Lists devices not removed whose typeName is in DeviceType.schemeNames. GROUP BY deviceId
     * returns one row per deviceId even when rows exist for several deviceTypes, with SQLite
     * taking the other columns from one of those rows.
     */
    public ArrayList getAllDevices() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + deviceColumns + " FROM device WHERE " +
                "typeName IN " + buildInList(DeviceType.schemeNames) + " AND removed = 0 GROUP BY deviceId ORDER BY id", new String[]{});
        cursor.moveToFirst();

        ArrayList devices = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            Device device = readDevice(cursor);
            devices.add(device);
            cursor.moveToNext();
        }

        cursor.close();
        return devices;
    }

    /**
     * Marks the device's rows removed under its alternate name and caches true, then lets another
     * live device claim a matching alternate name.
     */
    public void removeDevice(Device device) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", device.getAlternateName());
        values.put("removed", 1);
        db.update("device", values, "deviceId = ?", new String[]{String.valueOf(device.deviceId)});
        removedFlags.append(device.deviceId, true);
        reassignDeviceName(device);
    }

    /**
     * Rewrites the settings of each row with this deviceId from the object, leaving the removed
     * column untouched; thresholds go in as tenths, the inverse of readDevice.
     */
    public final void updateDeviceRow(Device device) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceId", device.deviceId);
        values.put("deviceType", device.deviceType);
        values.put("name", device.name);
        values.put("typeName", device.typeName);
        values.put("alarmTemperatureLow1", device.alarmTemperatureLow1 * 10);
        values.put("alarmTemperatureHigh1", device.alarmTemperatureHigh1 * 10);
        values.put("alarmTemperatureLow2", device.alarmTemperatureLow2 * 10);
        values.put("alarmTemperatureHigh2", device.alarmTemperatureHigh2 * 10);
        values.put("alarmTemperatureLow3", device.alarmTemperatureLow3 * 10);
        values.put("alarmTemperatureHigh3", device.alarmTemperatureHigh3 * 10);
        values.put("alarmHumidityLow", device.alarmHumidityLow * 10);
        values.put("alarmHumidityHigh", device.alarmHumidityHigh * 10);
        values.put("alarmPressureLow", device.alarmPressureLow * 10);
        values.put("alarmPressureHigh", device.alarmPressureHigh * 10);
        values.put("alarmBin1Time", device.alarmBin1Time);
        values.put("alarmBin2Time", device.alarmBin2Time);
        values.put("resultFlags", device.resultFlags);
        values.put("inputTypes", device.inputTypes);
        db.update("device", values, "deviceId = ?", new String[]{String.valueOf(device.deviceId)});
    }

    public ArrayList<Device> getTrackDevices(int trackId) {
        // Joins the track's links to live devices, skipping removed ones and placeholder rows with
        // deviceType -1. Indices follow the trackDevice columns in onCreate order (3 tempAlarmLow,
        // 7 deviceType2, 11 inputTypes, 20 alarmBin2Time); 9 and 10 are not read, nor are the
        // joined device columns that follow.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM trackDevice LEFT JOIN device ON trackDevice.deviceId = device.deviceId WHERE trackDevice.trackId = ? AND device.removed = 0 AND device.deviceType != -1", new String[]{String.valueOf(trackId)});
        cursor.moveToFirst();
        ArrayList<Device> devices = new ArrayList<>();

        while (!cursor.isAfterLast()) {
            Device device = new Device();
            device.trackId = cursor.getInt(0);
            device.deviceId = cursor.getInt(1);
            device.name = cursor.getString(2);
            device.alarmTemperatureLow1 = cursor.getInt(3) / 10.0f;
            device.alarmTemperatureHigh1 = cursor.getInt(4) / 10.0f;
            device.alarmHumidityLow = cursor.getInt(5) / 10.0f;
            device.alarmHumidityHigh = cursor.getInt(6) / 10.0f;
            device.deviceType = cursor.getInt(7);
            device.typeName = cursor.getString(8);
            device.inputTypes = cursor.getInt(11);
            device.resultFlags = cursor.getInt(12);
            device.alarmTemperatureLow2 = cursor.getInt(13) / 10.0f;
            device.alarmTemperatureHigh2 = cursor.getInt(14) / 10.0f;
            device.alarmTemperatureLow3 = cursor.getInt(15) / 10.0f;
            device.alarmTemperatureHigh3 = cursor.getInt(16) / 10.0f;
            device.alarmPressureLow = cursor.getInt(17) / 10.0f;
            device.alarmPressureHigh = cursor.getInt(18) / 10.0f;
            device.alarmBin1Time = cursor.getInt(19);
            device.alarmBin2Time = cursor.getInt(20);
            devices.add(device);
            cursor.moveToNext();
        }

        cursor.close();
        return devices;
    }

    /**
     * Applies a packet's settings to a known device and links it to trackId; packets with an unset
     * time change nothing.
     */
    public void updateDeviceFromPacket(Measurement m, int trackId) {
        if (!m.timeUnset) {
            Device deviceDb = getDeviceById(m.id);
            SQLiteDatabase db = getWritableDatabase();

            if (deviceDb != null) {
                // The link is written from the stored device, before any of the packet's alarm
                // values are applied below.
                saveTrackDevice(trackId, deviceDb);

                // With the same name, only the packet's alarm thresholds and the stored flags are
                // written. A new name goes through updateDeviceRow, which saves it with the stored
                // thresholds rather than the packet's.
                if (TextUtils.equals(m.name, deviceDb.name)) {
                    ContentValues values = new ContentValues();
                    values.put("alarmTemperatureLow1", m.minTemp[0] * 10);
                    values.put("alarmTemperatureHigh1", m.maxTemp[0] * 10);
                    values.put("alarmTemperatureLow2", m.minTemp[1] * 10);
                    values.put("alarmTemperatureHigh2", m.maxTemp[1] * 10);
                    values.put("alarmTemperatureLow3", m.minTemp[2] * 10);
                    values.put("alarmTemperatureHigh3", m.maxTemp[2] * 10);
                    values.put("alarmHumidityLow", m.minHumidity * 10);
                    values.put("alarmHumidityHigh", m.maxHumidity * 10);
                    values.put("alarmPressureLow", m.alarmPressureLow * 10);
                    values.put("alarmPressureHigh", m.alarmPressureHigh * 10);
                    values.put("alarmBin1Time", m.alarmBin1Time);
                    values.put("alarmBin2Time", m.alarmBin2Time);
                    values.put("resultFlags", deviceDb.resultFlags);
                    values.put("inputTypes", deviceDb.inputTypes);
                    db.update("device", values, "deviceId = ?", new String[]{String.valueOf(m.id)});
                } else {
                    deviceDb.name = m.name;
                    updateDeviceRow(deviceDb);
                }

                // The list is read once, so a rename in one pass is not seen by later passes. Each
                // other device with an alternate name takes that name when no other live device
                // currently uses it as its name.
                ArrayList devices = getAllDevices();

                for (Object obj : devices) {
                    Device dev = (Device) obj;
                    int count = 0;

                    if (dev.hasAlternateName() && (dev.deviceId != deviceDb.deviceId)) {
                        for (Object obj2 : devices) {
                            Device dev2 = (Device) obj2;

                            if (!dev2.removed && dev2.deviceId != dev.deviceId && TextUtils.equals(dev2.name, dev.getAlternateName())) {
                                ++count;
                            }
                        }

                        if (count == 0) {
                            dev.name = dev.getAlternateName();
                            updateDeviceRow(dev);
                        }
                    }
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("alarmTemperatureLow1", m.minTemp[0] * 10);
                values.put("alarmTemperatureHigh1", m.maxTemp[0] * 10);
                values.put("alarmTemperatureLow2", m.minTemp[1] * 10);
                values.put("alarmTemperatureHigh2", m.maxTemp[1] * 10);
                values.put("alarmTemperatureLow3", m.minTemp[2] * 10);
                values.put("alarmTemperatureHigh3", m.maxTemp[2] * 10);
                values.put("alarmPressureLow", m.alarmPressureLow * 10);
                values.put("alarmPressureHigh", m.alarmPressureHigh * 10);
                values.put("alarmBin1Time", m.alarmBin1Time);
                values.put("alarmBin2Time", m.alarmBin2Time);
                values.put("alarmHumidityLow", m.minHumidity * 10);
                values.put("alarmHumidityHigh", m.maxHumidity * 10);
                values.put("name", m.name);
                db.update("device", values, "deviceId = ?", new String[]{String.valueOf(m.id)});
            }
        }
    }

    public ArrayList getGroupedReportsForTrack(int trackId) {
        SQLiteDatabase db = getReadableDatabase();
        // Same as getReportsForTrack but grouped by the linked deviceId, giving one report row per
        // device on the track.
        Cursor cursor = db.rawQuery("SELECT " + reportColumns +
                " FROM report LEFT JOIN trackDevice ON report.name = trackDevice.name WHERE trackDevice.trackId = ? GROUP BY trackDevice.deviceId ORDER BY id", new String[]{String.valueOf(trackId)});
        ArrayList reports = readReports(cursor);
        cursor.close();
        return reports;
    }

    /**
     * Two passes over the table: the first strips the last underscore part from each row's name
     * with stripSuffix, the second deletes rows whose name still contains '_' followed by their
     * own deviceId. An update that throws, such as a renamed report clashing with the (name,
     * inputType, inputPosition) key, is ignored and leaves the old name for the second pass.
     */
    public final void fixTableNames(final SQLiteDatabase db, final String tableName) {
        final Cursor c1 = db.rawQuery("SELECT rowid, name FROM " + tableName, null);

        if (c1.moveToFirst()) {
            do {
                final int id = c1.getInt(0);
                final String name = c1.getString(1);
                // For example 'Fridge_42_1' becomes 'Fridge_42', while 'Fridge' without an
                // underscore is left as it is and not updated.
                final String newName = ReportDatabase.stripSuffix(name);

                if (!newName.equals(name)) {
                    final ContentValues values = new ContentValues();
                    values.put("name", newName);

                    try {
                        db.update(tableName, values, "rowid = ?", new String[]{String.valueOf(id)});
                    } catch (final Exception e) {
                        // do nothing
                    }
                }
            } while (c1.moveToNext());
        }

        c1.close();

        final Cursor c2 = db.rawQuery("SELECT rowid, name, deviceId FROM " + tableName, null);

        if (c2.moveToFirst()) {
            do {
                final int id = c2.getInt(0);
                final String name = c2.getString(1);
                final int deviceId = c2.getInt(2);

                // A row named 'Fridge_42' with deviceId 42 is deleted here; with deviceId 7 it
                // stays.
                if (name.contains("_" + deviceId)) {
                    db.delete(tableName, "rowid = ?", new String[]{String.valueOf(id)});
                }
            } while (c2.moveToNext());
        }

        c2.close();
    }

    /**
     * avg is computed in SQL over visible rows in the window and read with getInt, which drops the
     * fraction before dividing: an average of 213.6 tenths gives 21.3.
     */
    public float getAverageValue(String name, int deviceId, int inputType, int startTime, int endTime) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT avg(value) FROM '" + buildTableName(deviceId, name, inputType) +
                "' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        cursor.moveToFirst();

        float result = Float.MAX_VALUE;

        while (!cursor.isAfterLast()) {
            result = cursor.getInt(0) / 10f;
            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }

    /**
     * Stores the latest GPS time and the distance value as given on the track row.
     */
    public void updateTrackGps(int trackId, int timestamp, int gpsDistance) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("gpsDistance", gpsDistance);
        db.update("track", values, "id = ?", new String[]{String.valueOf(trackId)});
    }

    /**
     * Reads the columns timestamp, value, step, isAltTemp and battery in that order, the order
     * each measurement query here selects. value stays in stored tenths, and it and the later
     * fields are narrowed to short.
     */
    public final DataPoint readDataPoint(Cursor cursor) {
        DataPoint point = new DataPoint();
        point.timestamp = cursor.getInt(0);
        point.value = (short) cursor.getInt(1);
        point.step = (short) cursor.getInt(2);
        point.isAltTemp = (short) cursor.getInt(3);
        point.battery = (short) cursor.getInt(4);
        return point;
    }

    /**
     * Splits a packet into samples and stores each present input through insertMeasurement;
     * packets with a null or empty name are ignored. m.type chooses the arrays: 0 temperature, 1
     * temperature and humidity, 2 the two external temperatures, 3 inputs chosen by model and
     * sensor flags.
     */
    public void saveMeasurements(Measurement m) {
        if (!TextUtils.isEmpty(m.name)) {
            SQLiteDatabase db = getWritableDatabase();
            int measurementType = m.type;

            // Samples go in order 0 to count-1; insertMeasurement may rewrite m.timestamps[i] to
            // the rounded time, so later inputs of the same sample are rounded from that value.
            for (int i = 0; i < m.count; ++i) {
                if (measurementType == 0) {
                    if (!m.isInvalidValue(m.temperatures[i])) {
                        insertMeasurement(db, 1, m, i);
                    }
                } else if (measurementType == 1) {
                    // temperature or humidity
                    if (!m.isInvalidValue(m.temperatures[i])) {
                        insertMeasurement(db, 1, m, i);
                    }

                    if (!m.isInvalidValue(m.humidities[i])) {
                        insertMeasurement(db, 3, m, i);
                    }
                } else if (measurementType == 2) {
                    // ext temperature 1 or 2
                    if (!m.isInvalidValue(m.extTemperatures1[i])) {
                        insertMeasurement(db, 5, m, i);
                    }

                    if (!m.isInvalidValue(m.extTemperatures2[i])) {
                        insertMeasurement(db, 6, m, i);
                    }
                } else if (measurementType == 3) {
                    // For type 3 each sensor group needs its model flag and then a sensor flag per
                    // input, and each value must pass isInvalidValue.
                    if (Device.flagChecker.hasModelFlag(ModelFlag.LB512_H_FLAG, m.modelFlags)) {
                        if (Device.flagChecker.hasSensorFlag(SensorFlag.TEMPERATURE_PRESENT, m.sensorFlags) &&
                                !m.isInvalidValue(m.temperatures[i])) {
                            insertMeasurement(db, 1, m, i);
                        }

                        if (Device.flagChecker.hasSensorFlag(SensorFlag.HUMIDITY_PRESENT, m.sensorFlags) &&
                                !m.isInvalidValue(m.humidities[i])) {
                            insertMeasurement(db, 3, m, i);
                        }
                    }

                    if (Device.flagChecker.hasModelFlag(ModelFlag.LB512_B_FLAG, m.modelFlags)) {
                        if (Device.flagChecker.hasSensorFlag(SensorFlag.PRESSURE_PRESENT, m.sensorFlags) &&
                                !m.isInvalidValue(m.pressures[i])) {
                            insertMeasurement(db, 4, m, i);
                        }
                    }

                    if (Device.flagChecker.hasModelFlag(ModelFlag.LB512_T_FLAG, m.modelFlags)) {
                        if (Device.flagChecker.hasSensorFlag(SensorFlag.EXT_TEMPERATURE_1_PRESENT, m.sensorFlags) &&
                                !m.isInvalidValue(m.extTemperatures1[i])) {
                            insertMeasurement(db, 5, m, i);
                        }

                        if (Device.flagChecker.hasSensorFlag(SensorFlag.EXT_TEMPERATURE_2_PRESENT, m.sensorFlags) &&
                                !m.isInvalidValue(m.extTemperatures2[i])) {
                            insertMeasurement(db, 6, m, i);
                        }
                    }

                    // The binary inputs depend on their sensor flags alone, with no model flag
                    // check.
                    if (Device.flagChecker.hasSensorFlag(SensorFlag.BIN_1_PRESENT, m.sensorFlags) &&
                            !m.isInvalidValue(m.bin1[i])) {
                        insertMeasurement(db, 7, m, i);
                    }

                    if (Device.flagChecker.hasSensorFlag(SensorFlag.BIN_2_PRESENT, m.sensorFlags) &&
                            !m.isInvalidValue(m.bin2[i])) {
                        insertMeasurement(db, 8, m, i);
                    }
                }
            }
        }
    }

    /**
     * Returns visible samples in [startTime, endTime] oldest first, each tagged with inputType. A
     * failure, such as the table not existing yet, is logged and the points read so far are
     * returned.
     */
    public ArrayList<DataPoint> getMeasurements(String name, int deviceId, int inputType, int startTime, int endTime) {
        ArrayList data = new ArrayList<>();
        
        try {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT timestamp, value, step, isAltTemp, battery FROM '" + buildTableName(deviceId, name, inputType) + "' AS t " +
                    "WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                DataPoint point = readDataPoint(cursor);
                point.inputType = inputType;
                data.add(point);
                cursor.moveToNext();
            }

            cursor.close();
        } catch (final Exception e) {
            Log.error(e.toString());
        }
        
        return data;
    }

    /**
     * Returns the device row for deviceId, or null; with rows for several deviceTypes the last one
     * the cursor returns is kept.
     */
    public Device getDeviceById(int deviceId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + deviceColumns + " FROM device WHERE deviceId = ?", new String[]{String.valueOf(deviceId)});
        cursor.moveToFirst();

        Device device = null;

        while (!cursor.isAfterLast()) {
            device = readDevice(cursor);
            cursor.moveToNext();
        }

        cursor.close();
        return device;
    }

    @Override
    public synchronized void close() {
        // Closes the helper's connection and then drops the Context reference.
        super.close();
        context = null;
    }

    /**
     * Settles the name first, caches the device as not removed, and makes report tables for real
     * devices before the row itself is written.
     */
    public void saveDevice(Device device) {
        refreshDeviceNames(device);
        removedFlags.append(device.deviceId, false);

        // Reports are made only when the name has no 'null' in it, typeName is not UNKNOWN_BLE,
        // deviceType is not -1 and the device is not using an alternate name.
        if (!device.name.contains("null") && !device.typeName.equals("UNKNOWN_BLE") && device.deviceType != -1 && !device.hasAlternateName())
            createReports(device);

        SQLiteDatabase db = getWritableDatabase();
        // Looked up after refreshDeviceNames, so this is the final name; if another deviceId
        // already owns it, a new config id is requested.
        Device deviceDb = getDeviceByName(device.name);

        if (deviceDb != null) {
            if (deviceDb.deviceId != device.deviceId) {
                MainActivity.requestConfigId(context);
            }
        }

        ContentValues values = new ContentValues();
        values.put("deviceId", device.deviceId);
        values.put("deviceType", device.deviceType);
        values.put("name", device.name);
        values.put("typeName", device.typeName);

        values.put("alarmTemperatureLow1", device.alarmTemperatureLow1 * 10);
        values.put("alarmTemperatureHigh1", device.alarmTemperatureHigh1 * 10);

        values.put("alarmTemperatureLow2", device.alarmTemperatureLow2 * 10);
        values.put("alarmTemperatureHigh2", device.alarmTemperatureHigh2 * 10);

        values.put("alarmTemperatureLow3", device.alarmTemperatureLow3 * 10);
        values.put("alarmTemperatureHigh3", device.alarmTemperatureHigh3 * 10);

        values.put("alarmHumidityLow", device.alarmHumidityLow * 10);
        values.put("alarmHumidityHigh", device.alarmHumidityHigh * 10);

        values.put("alarmPressureLow", device.alarmPressureLow * 10);
        values.put("alarmPressureHigh", device.alarmPressureHigh * 10);

        values.put("alarmBin1Time", device.alarmBin1Time);
        values.put("alarmBin2Time", device.alarmBin2Time);

        values.put("resultFlags", device.resultFlags);
        values.put("inputTypes", device.inputTypes);

        // A placeholder row with deviceType -1 for this deviceId is removed before the real row is
        // inserted.
        db.delete("device", "deviceId = ? AND deviceType = -1", new String[]{String.valueOf(device.deviceId)});
        // CONFLICT_IGNORE returns -1 when a row with the same (deviceId, deviceType) exists; that
        // row is then updated instead and keeps its removed value, since removed is not in values.
        long result = db.insertWithOnConflict("device", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (result == -1) {
            db.update("device", values, "deviceId = ? AND deviceType = ?", new String[]{String.valueOf(device.deviceId), String.valueOf(device.deviceType)});
        }
    }

    /**
     * Maps a deviceColumns row by position; position 11 (id) is not read and removed is true only
     * for the stored value 1.
     */
    public final Device readDevice(Cursor cursor) {
        Device device = new Device();
        device.deviceId = cursor.getInt(0);
        device.deviceType = cursor.getInt(1);
        device.name = cursor.getString(2);
        device.alarmTemperatureLow1 = cursor.getInt(3) / 10.0f;
        device.alarmTemperatureHigh1 = cursor.getInt(4) / 10.0f;
        device.alarmHumidityLow = cursor.getInt(5) / 10.0f;
        device.alarmHumidityHigh = cursor.getInt(6) / 10.0f;
        device.typeName = cursor.getString(7);
        device.removed = cursor.getInt(8) == 1;
        device.inputTypes = cursor.getInt(9);
        device.resultFlags = cursor.getInt(10);
        device.alarmTemperatureLow2 = cursor.getInt(12) / 10.0f;
        device.alarmTemperatureHigh2 = cursor.getInt(13) / 10.0f;
        device.alarmTemperatureLow3 = cursor.getInt(14) / 10.0f;
        device.alarmTemperatureHigh3 = cursor.getInt(15) / 10.0f;
        device.alarmPressureLow = cursor.getInt(16) / 10.0f;
        device.alarmPressureHigh = cursor.getInt(17) / 10.0f;
        device.alarmBin1Time = cursor.getInt(18);
        device.alarmBin2Time = cursor.getInt(19);
        return device;
    }

    /**
     * Links a device to a track with a copy of its name, type, flags and thresholds in tenths;
     * when the insert is ignored for an existing (trackId, deviceId) the link is updated, so
     * repeated calls keep one row.
     */
    public void saveTrackDevice(int trackId, Device device) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("trackId", trackId);
        values.put("deviceId", device.deviceId);
        values.put("name", device.name);

        values.put("tempAlarmLow", device.alarmTemperatureLow1 * 10);
        values.put("tempAlarmHigh", device.alarmTemperatureHigh1 * 10);

        values.put("tempAlarmLowExt1", device.alarmTemperatureLow2 * 10);
        values.put("tempAlarmHighExt1", device.alarmTemperatureHigh2 * 10);

        values.put("tempAlarmLowExt2", device.alarmTemperatureLow3 * 10);
        values.put("tempAlarmHighExt2", device.alarmTemperatureHigh3 * 10);

        values.put("pressureAlarmLow", device.alarmPressureLow * 10);
        values.put("pressureAlarmHigh", device.alarmPressureHigh * 10);

        values.put("alarmBin1Time", device.alarmBin1Time);
        values.put("alarmBin2Time", device.alarmBin2Time);

        values.put("humAlarmLow", device.alarmHumidityLow * 10);
        values.put("humAlarmHigh", device.alarmHumidityHigh * 10);

        values.put("deviceType2", device.deviceType);
        values.put("deviceTypeName", device.typeName);
        values.put("inputTypes", device.inputTypes);
        values.put("resultFlags", device.resultFlags);

        long result = db.insertWithOnConflict("trackDevice", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (result == -1) {
            db.update("trackDevice", values, "deviceId = ? AND trackId = ?", new String[]{String.valueOf(device.deviceId), String.valueOf(trackId)});
        }
    }

    /**
     * Returns the device with exactly this name, or null; when several rows match, the last one
     * read is kept.
     */
    public final Device getDeviceByName(String name) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + deviceColumns + " FROM device WHERE name = ?", new String[]{name});
        cursor.moveToFirst();

        Device device = null;

        while (!cursor.isAfterLast()) {
            device = readDevice(cursor);
            cursor.moveToNext();
        }

        cursor.close();
        return device;
    }

    /**
     * Stores a fix with its time cut from milliseconds to whole seconds; replace overwrites a fix
     * with the same (timestamp, trackId), so one point per second per track is kept.
     */
    public void saveGpsPoint(int trackId, Location l) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("trackId", trackId);
        values.put("lat", l.getLatitude());
        values.put("lng", l.getLongitude());
        values.put("timestamp", (int) (l.getTime() / 1000));
        db.replace("gpsTrack", null, values);
    }

    /**
     * Reads the track's links alone, including those of removed devices, with the same trackDevice
     * positions as getTrackDevices.
     */
    public ArrayList getTrackDevicesByTrack(int trackId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM trackDevice WHERE trackId = ?", new String[]{String.valueOf(trackId)});
        cursor.moveToFirst();
        ArrayList<Device> devices = new ArrayList<>();

        while (!cursor.isAfterLast()) {
            Device device = new Device();
            device.trackId = cursor.getInt(0);
            device.deviceId = cursor.getInt(1);
            device.name = cursor.getString(2);
            device.alarmTemperatureLow1 = cursor.getInt(3) / 10.0f;
            device.alarmTemperatureHigh1 = cursor.getInt(4) / 10.0f;
            device.alarmHumidityLow = cursor.getInt(5) / 10.0f;
            device.alarmHumidityHigh = cursor.getInt(6) / 10.0f;
            device.deviceType = cursor.getInt(7);
            device.typeName = cursor.getString(8);
            device.inputTypes = cursor.getInt(11);
            device.resultFlags = cursor.getInt(12);
            device.alarmTemperatureLow2 = cursor.getInt(13) / 10.0f;
            device.alarmTemperatureHigh2 = cursor.getInt(14) / 10.0f;
            device.alarmTemperatureLow3 = cursor.getInt(15) / 10.0f;
            device.alarmTemperatureHigh3 = cursor.getInt(16) / 10.0f;
            device.alarmPressureLow = cursor.getInt(17) / 10.0f;
            device.alarmPressureHigh = cursor.getInt(18) / 10.0f;
            device.alarmBin1Time = cursor.getInt(19);
            device.alarmBin2Time = cursor.getInt(20);
            devices.add(device);
            cursor.moveToNext();
        }

        cursor.close();
        return devices;
    }

    /**
     * Creates one report per input the type has, numbering positions from 0. Type 2 uses fixed
     * positions, so a device with only the second external sensor gets position 1. Type 3 counts:
     * temperature and pressure give 0 and 1, then the two binary inputs take 2 and 3. Other type
     * numbers create nothing.
     */
    public final void createReports(Device device) {
        int deviceType = device.deviceType;

        switch (deviceType) {
            case 0:
                saveReport(device, 0, 1);
                break;
            case 1:
                saveReport(device, 0, 1);
                saveReport(device, 1, 3);
                break;
            case 2:
                if (device.hasExtTemperature1()) {
                    saveReport(device, 0, 5);
                }

                if (device.hasExtTemperature2()) {
                    saveReport(device, 1, 6);
                }

                break;
            case 3:
                int index = 0;

                if (device.hasTemperature()) {
                    saveReport(device, index, 1);
                    ++index;
                }

                if (device.hasHumidity()) {
                    saveReport(device, index, 3);
                    ++index;
                }

                if (device.hasPressure()) {
                    saveReport(device, index, 4);
                    ++index;
                }

                if (device.hasExtTemperature1()) {
                    saveReport(device, index, 5);
                    ++index;
                }

                if (device.hasExtTemperature2()) {
                    saveReport(device, index, 6);
                    ++index;
                }

                saveReport(device, index, 7);
                ++index;
                saveReport(device, index, 8);
        }
    }

    /**
     * Same as getAllDevices but for the given type names, and removed devices are included.
     */
    public ArrayList<Device> getDevicesByTypes(String[] deviceTypes) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + deviceColumns + " FROM device WHERE " +
                "typeName IN " + buildInList(deviceTypes) + " GROUP BY deviceId ORDER BY id", new String[]{});
        cursor.moveToFirst();

        ArrayList devices = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            Device device = readDevice(cursor);
            devices.add(device);
            cursor.moveToNext();
        }

        cursor.close();
        return devices;
    }

    /**
     * Builds the current schema: device keyed by (deviceId, deviceType), report by (name,
     * inputType, inputPosition), trackDevice by (trackId, deviceId) and gpsTrack by (timestamp,
     * trackId). Per-input measurement tables are made later, on demand, by saveReport.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE 'device' ('name' text ," +
                "'deviceId' integer, 'deviceType' integer, 'alarmTemperatureLow1' integer, " +
                "'alarmTemperatureHigh1' integer, 'alarmTemperatureLow2' integer, " +
                "'alarmTemperatureHigh2' integer, 'alarmTemperatureLow3' integer, " +
                "'alarmTemperatureHigh3' integer, 'alarmTemperatureLow4' integer, " +
                "'alarmTemperatureHigh4' integer, 'alarmHumidityLow' integer, " +
                "'alarmHumidityHigh' integer, 'alarmDoor1' integer, 'alarmDoor2' integer, " +
                "'typeName' text, 'id' integer, 'removed' integer DEFAULT 0, 'ipAddress' text, " +
                "'inputConfigs' integer, 'inputTypes' integer, 'resultFlags' integer, " +
                "'alarmPressureLow' integer, 'alarmPressureHigh' integer, 'alarmBin1Time' integer, " +
                "'alarmBin2Time' integer, PRIMARY KEY (deviceId,deviceType));");
        db.execSQL("CREATE TABLE 'report' ('name' text, 'input' integer, 'deviceId' integer, " +
                "'inputType' integer, 'inputPosition' integer, 'deviceType' integer, 'id' integer, " +
                "'tableName' text, 'alarmTemperatureLow1' integer, 'alarmTemperatureHigh1' integer, " +
                "'alarmTemperatureLow2' integer, 'alarmTemperatureHigh2' integer, " +
                "'alarmTemperatureLow3' integer, 'alarmTemperatureHigh3' integer, " +
                "'alarmTemperatureLow4' integer, 'alarmTemperatureHigh4' integer, " +
                "'alarmHumidityLow' integer, 'alarmHumidityHigh' integer, 'alarmDoor1' integer, " +
                "'alarmDoor2' integer, 'configId' integer DEFAULT 0, 'deviceTypeName' text, " +
                "'alarmPressureLow' integer, 'alarmPressureHigh' integer, 'alarmBin1Time' integer, " +
                "'alarmBin2Time' integer, PRIMARY KEY (name, inputType, inputPosition));");
        db.execSQL("CREATE TABLE 'track' ('id' integer PRIMARY KEY AUTOINCREMENT, " +
                "'car' text, 'route' text, 'courier' text, 'timestampStart' integer, " +
                "'timestamp' integer, 'timestampEnd' integer, 'gpsDistance' integer)");
        db.execSQL("CREATE TABLE 'trackDevice' ('trackId' integer, 'deviceId' integer, " +
                "'name' text, 'tempAlarmLow' integer, 'tempAlarmHigh' integer, " +
                "'humAlarmLow' integer, 'humAlarmHigh' integer, 'deviceType2' integer, " +
                "'deviceTypeName' text, 'temperature' float, 'humidity' float, " +
                "'inputTypes' integer, 'resultFlags' integer, 'tempAlarmLowExt1' integer, " +
                "'tempAlarmHighExt1' integer, 'tempAlarmLowExt2' integer, 'tempAlarmHighExt2' integer, " +
                "'pressureAlarmLow' integer, 'pressureAlarmHigh' integer, 'alarmBin1Time' integer, " +
                "'alarmBin2Time' integer, PRIMARY KEY (trackId, deviceId))");
        db.execSQL("CREATE TABLE 'gpsTrack' ('trackId' integer, 'lat' real, 'lng' real, " +
                "'timestamp' integer, PRIMARY KEY (timestamp, trackId));");
    }

    /**
     * Blocks run in ascending order for each version above oldVersion, so a file at version 10
     * runs the steps from < 11 through < 18; a new step belongs at the end with the next version
     * number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE 'device' ADD 'removed' integer DEFAULT 0;");
        }

        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE 'report' ADD 'alarmDoor' integer DEFAULT 0;");
        }

        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE 'report' ADD 'deviceTypeName' text;");
        }

        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE 'device' ADD 'ipAddress' text;");
        }

        if (oldVersion < 8) {
            db.execSQL("CREATE TABLE 'gpsTrack' ('trackId' integer, 'lat' real, 'lng' real, " +
                    "'timestamp' integer, PRIMARY KEY (timestamp, trackId));");
        }

        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE 'track' ADD 'gpsDistance' integer DEFAULT 0;");
        }

        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'deviceTypeName' text;");
        }

        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'temperature' float;");
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'humidity' float;");
        }

        if (oldVersion < 12) {
            // Adds isAltTemp and battery to tables whose name contains '_1' or '_3' as a
            // substring, such as '42_1' and '42_3'.
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tableName = cursor.getString(0);

                    if (tableName.contains("_1") || tableName.contains("_3")) {
                        db.execSQL("ALTER TABLE '" + tableName + "' ADD 'isAltTemp' integer DEFAULT 0;");
                        db.execSQL("ALTER TABLE '" + tableName + "' ADD 'battery' integer DEFAULT 0;");
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        if (oldVersion < 13) {
            db.execSQL("ALTER TABLE 'device' ADD 'inputTypes' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'device' ADD 'resultFlags' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'inputTypes' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'resultFlags' integer DEFAULT 0;");
        }

        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'tempAlarmLowExt1' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'tempAlarmHighExt1' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'tempAlarmLowExt2' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'tempAlarmHighExt2' integer DEFAULT 0;");
        }

        if (oldVersion < 15) {
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'pressureAlarmLow' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'pressureAlarmHigh' integer DEFAULT 0;");
        }

        if (oldVersion < 16) {
            db.execSQL("ALTER TABLE 'device' ADD 'alarmPressureLow' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'device' ADD 'alarmPressureHigh' integer DEFAULT 0;");

            db.execSQL("ALTER TABLE 'report' ADD 'alarmPressureLow' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'report' ADD 'alarmPressureHigh' integer DEFAULT 0;");
        }

        if (oldVersion < 17) {
            db.execSQL("ALTER TABLE 'device' ADD 'alarmBin1Time' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'device' ADD 'alarmBin2Time' integer DEFAULT 0;");

            db.execSQL("ALTER TABLE 'trackDevice' ADD 'alarmBin1Time' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'trackDevice' ADD 'alarmBin2Time' integer DEFAULT 0;");

            db.execSQL("ALTER TABLE 'report' ADD 'alarmBin1Time' integer DEFAULT 0;");
            db.execSQL("ALTER TABLE 'report' ADD 'alarmBin2Time' integer DEFAULT 0;");
        }

        // Renames '_0' tables, drops those still left, then cleans names in device, report and
        // trackDevice; the rename must come before the drop or the renamable tables would be lost.
        if (oldVersion < 18) {
            renameOldTables(db);
            dropOldTables(db);
            fixTableNames(db, "device");
            fixTableNames(db, "report");
            fixTableNames(db, "trackDevice");
        }
    }

    /**
     * Creates the measurement table for one input and upserts its report row; devices using an
     * alternate name get neither.
     */
    public final void saveReport(Device device, int position, int inputType) {
        if (device.hasAlternateName()) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        // The table is named deviceId_inputType as in buildTableName, with timestamp as primary
        // key so insertMeasurement can replace a sample at the same time; IF NOT EXISTS keeps
        // stored data when a device is saved again.
        db.execSQL(String.format(Locale.getDefault(), "CREATE TABLE IF NOT EXISTS '%s_%d' ('timestamp' integer, 'deviceId' integer, " +
                "'value' integer, 'step' integer, 'hide' integer DEFAULT 0, 'isAltTemp' integer DEFAULT 0, " +
                "'battery' integer DEFAULT 0, PRIMARY KEY (timestamp));", device.deviceId, inputType));

        ContentValues values = new ContentValues();
        values.put("name", device.name);
        values.put("input", position);
        values.put("deviceId", device.deviceId);
        values.put("inputType", inputType);
        // inputPosition is written as 0 here, so for these rows the report key reduces to (name,
        // inputType).
        values.put("inputPosition", 0);
        values.put("deviceType", device.deviceType);
        values.put("alarmTemperatureLow1", device.alarmTemperatureLow1 * 10);
        values.put("alarmTemperatureHigh1", device.alarmTemperatureHigh1 * 10);

        values.put("alarmTemperatureLow2", device.alarmTemperatureLow2 * 10);
        values.put("alarmTemperatureHigh2", device.alarmTemperatureHigh2 * 10);

        values.put("alarmTemperatureLow3", device.alarmTemperatureLow3 * 10);
        values.put("alarmTemperatureHigh3", device.alarmTemperatureHigh3 * 10);

        values.put("alarmHumidityLow", device.alarmHumidityLow * 10);
        values.put("alarmHumidityHigh", device.alarmHumidityHigh * 10);

        values.put("alarmPressureLow", device.alarmPressureLow * 10);
        values.put("alarmPressureHigh", device.alarmPressureHigh * 10);

        values.put("alarmBin1Time", device.alarmBin1Time);
        values.put("alarmBin2Time", device.alarmBin2Time);

        values.put("tableName", buildTableName(device.deviceId, device.name, inputType));
        values.put("deviceTypeName", device.typeName);

        // An existing report keeps its id and configId, so the replace below does not reset them.
        int reportId = findReportId(device.name, inputType);

        if (reportId > 0) {
            int configId = getConfigId(reportId);
            values.put("id", reportId);
            values.put("configId", configId);
        } else {
            final SharedPreferences preferences = context.getSharedPreferences(Prefs.getFileName(), Context.MODE_PRIVATE);
            // A new report takes the highest id plus one; on an empty table the count continues
            // from the saved preference, so a stored 7 gives id 8, and the new id is then saved
            // back.
            int id = getLastReportId();

            if (id == 0) {
                id = preferences.getInt("reportId", 0);
            }

            ++id;
            values.put("id", id);

            // A new report triggers MainActivity requests for a log id, a log version and a config
            // id.
            MainActivity.requestLogId(context);
            MainActivity.requestLogVersion(context);
            MainActivity.requestConfigId(context);

            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("reportId", id);
            editor.apply();
        }

        // replace deletes any row with the same (name, inputType, inputPosition) and inserts this
        // one.
        db.replace("report", null, values);
    }

    /**
     * Returns fixes in the time window from all tracks, with no ORDER BY, turning seconds back
     * into milliseconds.
     */
    public ArrayList<Location> getGpsPoints(int startTime, int endTime) {
        ArrayList<Location> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM gpsTrack WHERE timestamp >= ? AND timestamp <= ?", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Location point = new Location("GPS");
            point.setLatitude(cursor.getDouble(1));
            point.setLongitude(cursor.getDouble(2));
            point.setTime(cursor.getInt(3) * 1000L);
            result.add(point);
            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }

    /**
     * Newest first, up to limit visible samples with one row per timestamp. Errors are swallowed
     * without logging, and inputType is not set on these points.
     */
    public ArrayList getLatestMeasurements(String name, int deviceId, int inputType, int limit) {
        ArrayList<DataPoint> result = new ArrayList<>();
        
        try {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT timestamp, value, step, isAltTemp, battery FROM '" + buildTableName(deviceId, name, inputType) + "' " +
                    "WHERE hide = 0 GROUP BY timestamp ORDER BY timestamp DESC LIMIT ?", new String[]{String.valueOf(limit)});
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                DataPoint point = readDataPoint(cursor);
                result.add(point);
                cursor.moveToNext();
            }

            cursor.close();
        } catch(Exception e) {
        }
        
        return result;
    }

    /**
     * Creates a track whose start, latest and end times are all timestamp, then returns the row
     * with the highest id, which AUTOINCREMENT gives the row just inserted when no other insert
     * runs in between.
     */
    public Track insertTrack(String name, String note, String courier, int timestamp) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("car", name);
        values.put("route", note);
        values.put("courier", courier);
        values.put("timestampStart", timestamp);
        values.put("timestamp", timestamp);
        values.put("timestampEnd", timestamp);
        values.put("gpsDistance", 0);
        db.insert("track", null, values);
        return getLastTrack();
    }

    /**
     * Newest first, at most limit visible samples at or after startTime; errors are swallowed as
     * in getLatestMeasurements.
     */
    public ArrayList getMeasurementsSince(String name, int deviceId, int inputType, int limit, int startTime) {
        ArrayList<DataPoint> result = new ArrayList<>();
        
        try {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT timestamp, value, step, isAltTemp, battery FROM '" + buildTableName(deviceId, name, inputType) + "' " +
                    "WHERE hide = 0 AND timestamp >= ? ORDER BY timestamp DESC LIMIT ?", new String[]{String.valueOf(startTime), String.valueOf(limit)});
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                DataPoint point = readDataPoint(cursor);
                result.add(point);
                cursor.moveToNext();
            }

            cursor.close();
        } catch(Exception e) {
        }
        
        return result;
    }

    /**
     * Newest visible sample time, or 0 for an empty table; insertMeasurement uses it to seed
     * lastTimestamps. There is no try block here, so a missing table throws from rawQuery.
     */
    public int getLatestTimestamp(String name, int deviceId, int inputType) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT timestamp FROM '" + buildTableName(deviceId, name, inputType) + "' WHERE hide = 0 ORDER BY timestamp DESC LIMIT 1", null);
        cursor.moveToFirst();

        int timestamp = 0;

        while (!cursor.isAfterLast()) {
            timestamp = cursor.getInt(0);
            cursor.moveToNext();
        }

        cursor.close();
        return timestamp;
    }

    public Track getLastTrack() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM track ORDER BY id DESC limit 1", new String[]{});
        cursor.moveToFirst();

        Track track = null;

        while (!cursor.isAfterLast()) {
            track = readTrack(cursor);
            cursor.moveToNext();
        }

        cursor.close();
        return track;
    }

    /**
     * Settles the device's name against live devices by changing the passed object only; callers
     * write it afterwards. The first clash with another device's current name marks it as
     * conflicting, then an alternate name shared by no other device becomes the name.
     */
    public final void refreshDeviceNames(Device device) {
        //check if other similar current names exist - conflict
        for (Object dev : getAllDevices()) {
            Device d = (Device) dev;

            if (!d.removed && d.deviceId != device.deviceId && !device.name.contains("null") && TextUtils.equals(d.name, device.name)) {
                device.markNameConflict();
                break;
            }
        }

        // check if other similar alternate names exist - no longer conflict
        int count = 0;

        // Second scan: counts other live devices whose alternate name equals this one's; a count
        // of zero lets a device that has an alternate name move to it.
        for (Object dev : getAllDevices()) {
            Device d = (Device) dev;

            if (!d.removed && d.deviceId != device.deviceId && TextUtils.equals(d.getAlternateName(), device.getAlternateName())) {
                ++count;
            }
        }

        if (device.hasAlternateName() && count == 0) {
            device.name = device.getAlternateName();
        }
    }

    /**
     * Newest-first fixes at or after startTime from all tracks; the size check repeats the SQL
     * LIMIT.
     */
    public ArrayList getLatestGpsPoints(int limit, int startTime) {
        ArrayList<Location> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM gpsTrack WHERE timestamp >= ? ORDER BY timestamp DESC LIMIT ?", new String[]{String.valueOf(startTime), String.valueOf(limit)});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Location point = new Location("GPS");
            point.setLatitude(cursor.getDouble(1));
            point.setLongitude(cursor.getDouble(2));
            point.setTime(cursor.getInt(3) * 1000L);
            
            if (result.size() < limit) {
                result.add(point);
            }
            
            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }

    /**
     * Largest visible value in the window in units, e.g. 253 tenths gives 25.3; Float.MAX_VALUE is
     * returned when no sample matched.
     */
    public float getMaxValue(String name, int deviceId, int inputType, int startTime, int endTime) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT value FROM '" + buildTableName(deviceId, name, inputType) +
                "' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value DESC LIMIT 1", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        cursor.moveToFirst();

        float result = Float.MAX_VALUE;

        while (!cursor.isAfterLast()) {
            result = cursor.getInt(0) / 10f;
            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }

    /**
     * Runs when a device gives up its name: if it does not use an alternate name itself, the first
     * other live device whose alternate name matches its own takes that name and is saved; at most
     * one device is renamed.
     */
    public final void reassignDeviceName(Device device) {
        if (!device.hasAlternateName()) {
            for (Object obj : getAllDevices()) {
                Device dev = (Device) obj;

                if (!dev.removed && dev.deviceId != device.deviceId && dev.hasAlternateName() && TextUtils.equals(dev.getAlternateName(), device.getAlternateName())) {
                    dev.name = dev.getAlternateName();
                    updateDeviceRow(dev);
                    break;
                }
            }
        }
    }

    /**
     * Smallest visible value in the window in units, or Float.MAX_VALUE when no sample matched.
     */
    public float getMinValue(String name, int deviceId, int inputType, int startTime, int endTime) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT value FROM '" + buildTableName(deviceId, name, inputType) +
                "' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value LIMIT 1", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        cursor.moveToFirst();

        float result = Float.MAX_VALUE;

        while (!cursor.isAfterLast()) {
            result = cursor.getInt(0) / 10f;
            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }

    /**
     * Builds a quoted SQL list: names A and B give ('A','B'). Names go in as they are, and at
     * least one is needed: with an empty array lastIndexOf returns -1 and substring throws.
     */
    public final String buildInList(String[] typeNames) {
        StringBuilder s = new StringBuilder();
        s.append("(");

        for (String deviceTypeName : typeNames) {
            s.append("'");
            s.append(deviceTypeName);
            s.append("'");
            s.append(",");
        }

        String result = s.substring(0, s.lastIndexOf(","));
        result += ")";
        return result;
    }

    /**
     * Tracks whose end time equals their start time, the same test readTrack uses to set finished.
     */
    public ArrayList<Track> getFinishedTracks() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM track WHERE timestampStart == timestampEnd", new String[]{});
        cursor.moveToFirst();

        ArrayList tracks = new ArrayList<>();

        while (!cursor.isAfterLast()) {
            Track track = readTrack(cursor);
            tracks.add(track);
            cursor.moveToNext();
        }

        cursor.close();
        return tracks;
    }
}
