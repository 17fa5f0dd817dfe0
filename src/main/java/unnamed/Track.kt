/*
 * A serializable record of one track's registration, timing, distance and finish state. The two
 * @Transient fields are left out of serialization and take their fixed defaults instead.
 */
package unnamed

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** One registration (car, route, courier) as ReportDatabase stores it; times in epoch seconds. */
@Serializable
class Track {
    @JvmField var id = 0
    @JvmField var car: String? = null
    @JvmField var route: String? = null
    @JvmField var courier: String? = null
    @JvmField var timestampStart = 0
    @JvmField var timestamp = 0
    @JvmField var timestampEnd = 0
    /** Distance driven, in metres. */
    @JvmField var gpsDistance = 0
    @JvmField var finished = 0
    /** The track was registered with a start time more than a minute in the past. */
    @JvmField var lateStart = false
    @JvmField var lastLocationTime = 0
    /** Where the track's report files are kept, under the app's files folder. */
    @Transient @JvmField val directory = "temp"
    @Transient @JvmField val fileName = ""

    /**
     * A track's id also serves as its report id.
     */
    val reportId get() = id
}
