package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** The LBX configuration lists the track dialog offers, and the sensor selected on the grid. */
@HiltViewModel
class MainViewModel @Inject constructor() : ViewModel() {
    // TODO(#4): fill the lists from the configuration the LBX connection fetches.
    val cars: LiveData<List<String>> = MutableLiveData(emptyList())
    val routes: LiveData<List<String>> = MutableLiveData(emptyList())
    val couriers: LiveData<List<String>> = MutableLiveData(emptyList())
    val addressList: LiveData<List<AddressItem>> = MutableLiveData(emptyList())
    val selectedItem: LiveData<SelectedItem?> = MutableLiveData()
    val selectedData: LiveData<SelectedData?> = MutableLiveData()
}
