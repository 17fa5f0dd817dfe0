/*
 * Keeps pickup and delivery history in a SQLite helper with two tables. `event` is append-only
 * history, read back newest first by getEvent. `nextAction` holds one row per track and device,
 * overwritten by setNextAction. isRecording and isFinished combine both tables: a device records
 * while its next action is DELIVERY, and it counts as finished once its latest delivery is no
 * older than its latest pickup. addDelivery writes both tables; addPickup writes only the history.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** A pickup or delivery of one device on one track; the note holds its address. */
class TrackEvent(val trackId: Int, val deviceId: Int, val action: TrackAction, val note: String?, val time: Int) {
    fun getTimestamp() = time
    fun getAddress() = note
}

/**
 * Pickup and delivery events per track and device, and each device's next action on the track
 * (PICKUP until picked up, DELIVERY while it records, PICKUP again after its delivery).
 */
@Singleton
class DbRepository @Inject constructor(@ApplicationContext context: Context) :
    SQLiteOpenHelper(context, "events.sqlite", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The event table has no key, so each pickup or delivery adds a row and earlier ones stay.
        db.execSQL("CREATE TABLE event (trackId integer, deviceId integer, action text, note text, time integer)")
        // The primary key on (trackId, deviceId) makes the CONFLICT_REPLACE insert in
        // setNextAction overwrite the one row per pair.
        db.execSQL("CREATE TABLE nextAction (trackId integer, deviceId integer, action text, PRIMARY KEY (trackId, deviceId))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun setNextAction(trackId: Int, deviceId: Int, action: TrackAction) {
        val values = ContentValues()
        values.put("trackId", trackId)
        values.put("deviceId", deviceId)
        values.put("action", action.name)
        writableDatabase.insertWithOnConflict("nextAction", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Null when the pair has no row, for example a device never set up on this track; isRecording
     * is then false.
     */
    private fun nextAction(trackId: Int, deviceId: Int): TrackAction? =
        readableDatabase.rawQuery(
            "SELECT action FROM nextAction WHERE trackId = ? AND deviceId = ?", arrayOf(trackId.toString(), deviceId.toString())
        ).use { if (it.moveToFirst()) TrackAction.valueOf(it.getString(0)) else null }

    /** Picked up and not delivered yet: its data are recorded. */
    fun isRecording(trackId: Int, deviceId: Int) = nextAction(trackId, deviceId) == TrackAction.DELIVERY

    /**
     * Gives the same answer as isRecording.
     */
    fun isDeviceRecorded(trackId: Int, deviceId: Int) = isRecording(trackId, deviceId)

    /** Delivered, and not taken up again. */
    fun isFinished(trackId: Int, deviceId: Int) =
        nextAction(trackId, deviceId) != TrackAction.DELIVERY && getEvent(trackId, deviceId, TrackAction.DELIVERY)?.let { delivery ->
            (getEvent(trackId, deviceId, TrackAction.PICKUP)?.time ?: 0) <= delivery.time
        } == true

    /**
     * Inserts only the history row. To make isRecording true, the caller must also call
     * setNextAction with DELIVERY.
     */
    fun addPickup(event: TrackEvent) = insert(event)

    /** A delivery also ends the recording: the next action is a pickup again. */
    fun addDelivery(event: TrackEvent) {
        insert(event)
        setNextAction(event.trackId, event.deviceId, TrackAction.PICKUP)
    }

    private fun insert(event: TrackEvent) {
        val values = ContentValues()
        values.put("trackId", event.trackId)
        values.put("deviceId", event.deviceId)
        values.put("action", event.action.name)
        values.put("note", event.note)
        values.put("time", event.time)
        writableDatabase.insert("event", null, values)
    }

    /** The latest event of that action, or null. */
    fun getEvent(trackId: Int, deviceId: Int, action: TrackAction): TrackEvent? =
        readableDatabase.rawQuery(
            "SELECT note, time FROM event WHERE trackId = ? AND deviceId = ? AND action = ? ORDER BY time DESC, rowid DESC LIMIT 1",
            arrayOf(trackId.toString(), deviceId.toString(), action.name)
        ).use { if (it.moveToFirst()) TrackEvent(trackId, deviceId, action, it.getString(0), it.getInt(1)) else null }
}
