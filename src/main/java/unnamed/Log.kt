/*
 * An app-wide logger that writes each line to logcat and appends it, with a timestamp and level
 * letter, to a file named by the day. It also lists and prunes those files. Until init sets the
 * folder, lines reach logcat only.
 */
package unnamed

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log: each line goes to logcat and to a daily file "yyyy-MM-dd.log" under the app's
 * files folder in "logs". MainActivity sends these files and trims the old ones.
 */
object Log {
    private const val TAG = "StoreLogger"
    /**
     * Null until init is called; write then skips the file.
     */
    private var folder: File? = null

    /** Called once by the application; lines logged before it only reach logcat. */
    @JvmStatic
    fun init(context: Context) {
        folder = logFolder(context)
    }

    @JvmStatic
    fun info(message: String) = write("I", message)

    @JvmStatic
    fun debug(message: String) = write("D", message)

    @JvmStatic
    fun error(message: String) = write("E", message)

    @Synchronized
    private fun write(level: String, message: String) {
        // Only "E" maps to ERROR; "I" and "D" both go to logcat at INFO.
        android.util.Log.println(if (level == "E") android.util.Log.ERROR else android.util.Log.INFO, TAG, message)
        val dir = folder ?: return
        try {
            // The folder is re-created on each write, so deleting it does not stop logging. Any
            // write failure goes to logcat only and is never thrown to the caller.
            dir.mkdirs()
            val now = Date()
            // The file name and the line time come from the same `now`, so a line written at
            // 23:59:59.999 lands in that day's file.
            File(dir, day(now) + ".log").appendText(
                SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " $level $message\n"
            )
        } catch (e: Exception) {
            android.util.Log.e(TAG, "log write failed", e)
        }
    }

    /** The log files, oldest first, or null when there are none. */
    @JvmStatic
    fun getLogFiles(context: Context): Array<File>? =
        logFolder(context).listFiles { f -> f.name.endsWith(".log") }?.sortedBy { it.name }?.toTypedArray()?.takeIf { it.isNotEmpty() }

    /** Deletes the log files of days older than the last [days] days. */
    @JvmStatic
    fun removeOldLogs(context: Context, days: Int) =
        deleteOlder(logFolder(context), days) { it.name.endsWith(".log") }

    /** Deletes the zipped log archives older than [days] days. */
    @JvmStatic
    fun removeOldArchives(context: Context, days: Int) =
        deleteOlder(File(context.filesDir, "temp"), days) { it.name.endsWith(".zip") }

    private fun deleteOlder(dir: File, days: Int, filter: (File) -> Boolean) {
        // 24L keeps the product in Long. Example: 7 days is 604,800,000 ms before now, compared
        // with each file's lastModified, not its name.
        val limit = System.currentTimeMillis() - days * 24L * 3600 * 1000
        dir.listFiles()?.filter { filter(it) && it.lastModified() < limit }?.forEach { it.delete() }
    }

    private fun logFolder(context: Context) = File(context.filesDir, "logs")

    private fun day(date: Date) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
}
