/*
 * Exposes the LBX configuration lists as LiveData and reloads all four whenever LbxConfig stores a
 * new configuration. selectedItem and selectedData hold the grid selection.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** The LBX configuration lists the track dialog offers, and the sensor selected on the grid. */
@HiltViewModel
class MainViewModel @Inject constructor(@ApplicationContext private val context: Context) : ViewModel() {
    private val _cars = MutableLiveData<List<String>>()
    private val _routes = MutableLiveData<List<String>>()
    private val _couriers = MutableLiveData<List<String>>()
    private val _addresses = MutableLiveData<List<AddressItem>>()
    val cars: LiveData<List<String>> = _cars
    val routes: LiveData<List<String>> = _routes
    val couriers: LiveData<List<String>> = _couriers
    val addressList: LiveData<List<AddressItem>> = _addresses
    /**
     * Declared as LiveData, so they cannot be set through this type.
     */
    val selectedItem: LiveData<SelectedItem?> = MutableLiveData()
    val selectedData: LiveData<SelectedData?> = MutableLiveData()

    /** Each configuration the LBX connection stores reaches the lists. */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == LbxConfig.KEY) load() }

    init {
        // The lists are loaded before registering, so they hold the stored configuration, or empty
        // lists, even if no change ever arrives.
        load()
        LbxConfig.prefs(context).registerOnSharedPreferenceChangeListener(listener)
    }

    private fun load() {
        val config = LbxConfig.load(context)
        _cars.value = config.cars
        _routes.value = config.routes
        _couriers.value = config.couriers
        _addresses.value = config.addresses
    }

    override fun onCleared() {
        // Unregisters the listener so it stops reloading after the ViewModel is cleared.
        LbxConfig.prefs(context).unregisterOnSharedPreferenceChangeListener(listener)
    }
}
