/*
 * Stores the LBX configuration as its raw JSON text in a private preferences file and parses it
 * back on load. MainViewModel listens for changes to KEY.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The configuration the LBX serves: the cars, routes, couriers and addresses a track may use. */
@Serializable
class LbxConfig(
    val cars: List<String> = emptyList(),
    val routes: List<String> = emptyList(),
    val couriers: List<String> = emptyList(),
    val addresses: List<AddressItem> = emptyList(),
) {
    companion object {
        const val KEY = "config"
        /**
         * Fields the LBX sends beyond these four are skipped instead of failing the parse.
         */
        private val json = Json { ignoreUnknownKeys = true }

        fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("lbx", Context.MODE_PRIVATE)

        /** Keeps the configuration as the LBX sent it; written at once, before the send is reported. */
        fun save(context: Context, config: String) {
            // The parsed result is discarded. Malformed text throws here, before anything is
            // stored, so only text that parses is kept; LbxConnection's catch turns that throw
            // into a failed send.
            json.decodeFromString<LbxConfig>(config)
            // commit writes synchronously and fires MainViewModel's listener.
            prefs(context).edit().putString(KEY, config).commit()
        }

        fun load(context: Context): LbxConfig =
            prefs(context).getString(KEY, null)?.let { json.decodeFromString<LbxConfig>(it) } ?: LbxConfig()
    }
}
