/*
 * Readings are DataPoint values in tenths, and each calculation casts every list item to
 * DataPoint. A scan result that matches either of the two scan filters is reported.
 */
package unnamed

import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid
import java.util.TreeMap
import kotlin.math.exp
import kotlin.math.ln

/** Figures of a report's readings (values in tenths) and the BLE scan filters of the loggers. */
class StatsCalculator {

    /**
     * Mean kinetic temperature in °C: ΔH/R / −ln(mean of e^(−ΔH/(R·T))), with T in kelvin and
     * ΔH/R = 10000 K (ΔH = 83.144 kJ/mol). Double.MAX_VALUE for no readings.
     */
    fun calculateMkt(points: List<*>): Double {
        if (points.isEmpty()) return Double.MAX_VALUE
        // For example, one reading of 250 gives T = 298.15 K. The mean of one exponential is
        // itself, so the log undoes it and the result is 25.0 °C.
        val sum = points.sumOf { exp(-ACTIVATION / ((it as DataPoint).value / 10.0 + KELVIN)) }
        return ACTIVATION / -ln(sum / points.size) - KELVIN
    }

    /** Seconds the readings spent below [low] or above [high]: each reading counts for its step. */
    fun timeOutOfRange(points: List<*>?, low: Float, high: Float): Int =
        points.orEmpty().sumOf {
            val point = it as DataPoint
            // Tenths become units, so 85 becomes 8.5, which is above a high of 8.0; values equal
            // to a bound count as in range.
            val value = point.value / 10f
            if (value < low || value > high) point.step.toInt() else 0
        }

    /** For every reading time, one value of each list (or null where a list has none), in order. */
    fun mergeByTime(vararg lists: List<*>?): Map<Int, List<Float?>> {
        val byTime = TreeMap<Int, Array<Float?>>()
        lists.forEachIndexed { index, list ->
            for (item in list.orEmpty()) {
                val point = item as DataPoint
                // A timestamp seen for the first time gets a row of nulls sized to the number of
                // lists. A later reading at the same time in the same list overwrites its slot.
                byTime.getOrPut(point.timestamp) { arrayOfNulls(lists.size) }[index] = point.value / 10f
            }
        }
        // TreeMap keeps the times ascending, and the LinkedHashMap keeps that order. For example,
        // lists [10→215] and [10→40, 20→41] give 10→[21.5, 4.0] and 20→[null, 4.1].
        return byTime.mapValuesTo(LinkedHashMap()) { it.value.toList() }
    }

    fun pressureByTime(points: List<*>?): Map<Int, List<Float?>> = mergeByTime(points)

    companion object {
        private const val ACTIVATION = 10000.0
        private const val KELVIN = 273.15
        val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("0000cbff-0000-1000-8000-00805f9b34fb")
        /** The company id under which LB-509 loggers advertise their manufacturer data. */
        const val LB509_MANUFACTURER_ID = 0x0CBF

        @JvmField
        val instance = StatsCalculator()

        @JvmStatic
        fun scanFilters(): List<ScanFilter> = listOf(
            ScanFilter.Builder().setServiceData(SERVICE_UUID, ByteArray(0)).build(),
            ScanFilter.Builder().setManufacturerData(LB509_MANUFACTURER_ID, ByteArray(0)).build(),
        )
    }
}
