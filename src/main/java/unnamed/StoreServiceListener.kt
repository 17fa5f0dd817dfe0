/*
 * Callbacks for a live reading and for each stage of an archive read: its start, each record,
 * progress per type, and its end or an error code.
 */
package unnamed

/** What TrackingController reports to the service: readings and the archive read's progress. */
interface StoreServiceListener {
    fun onDataReceived(device: Measurement)
    fun onDataArchiveBegin(data: Measurement?)
    fun onDataArchiveReceived(data: Measurement)
    fun onDataArchiveProgressChanged(typePosition: Int, percent: Int)
    fun onDataArchiveEnded(data: Measurement, isArchive: Boolean)
    fun onDataArchiveError(errorType: Int)
}
