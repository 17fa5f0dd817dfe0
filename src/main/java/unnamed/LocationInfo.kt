/*
 * A wrapper for an optional address, with a helper that tells whether there is an address to
 * print.
 */
package unnamed

/** Where a pickup or delivery took place, as printed on a report. */
class LocationInfo(private val address: String?) {
    fun getAddress(): String? = address
}

object NullChecks {
    /** True when the location is known and has an address to print. */
    @JvmStatic
    fun hasValue(info: LocationInfo?): Boolean = info != null && !info.getAddress().isNullOrEmpty()
}
