/*
 * Holds one serializable address entry. toString returns only the name, which is what adapters
 * such as ArrayAdapter display for each entry.
 */
package unnamed

import kotlinx.serialization.Serializable

/** One address of the LBX configuration, offered by the track dialog. */
@Serializable
data class AddressItem(val id: Int, val type: AddressType, val name: String, val address: String) {
    override fun toString() = name
}
