/*
 * Gives the sensor screen's views typed, final fields, all found once in the private constructor
 * when inflate builds the layout. Repeated pieces get nested bindings: four SensorLimitsBinding
 * objects, one per temperature channel row, and two CardBinding objects for the included cards.
 * Each nested binding searches only inside its own included view, which lets the four rows share
 * one set of child ids. Callers get an instance only through inflate and attach getRoot() to the
 * window.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputLayout;

import pl.draterel.store_logger.R;

/** View binding of activity_sensor.xml. */
public final class ActivitySensorBinding {
    /**
     * Exposed only through getRoot(), unlike the public view fields.
     */
    private final LinearLayout root;
    /**
     * Fields typed as plain View offer only View methods such as visibility and click listeners. A
     * narrower type here is what lets callers read or set text, checks or selections without a
     * cast.
     */
    public final View buttonCancel;
    public final View buttonRecordingNew;
    public final View buttonRecordingContinue;
    public final View cardViewRecording;
    /**
     * Typed TextView despite its name, so its label text can be changed directly.
     */
    public final TextView buttonRecording;
    public final TextInputLayout textInputName;
    public final EditText editTextName;
    public final CheckBox checkBoxClear;
    public final View buttonSync;
    public final View textViewClear;
    public final EditText editTextHumidityMin;
    public final EditText editTextHumidityMax;
    public final EditText editTextE1;
    public final EditText editTextE2;
    public final View layoutAlarms;
    /**
     * Typed ViewGroup, so child views can be added to it or removed from it.
     */
    public final ViewGroup layoutChannels;
    public final View buttonClose;
    public final View buttonSave;
    public final TextView textViewDate;
    public final TextView textViewTime;
    public final View buttonDate;
    public final View buttonTime;
    /**
     * ConfigData.VALUES lists the minute values that the interval, delay and repeat spinners
     * offer. ConfigData.indexOf turns a stored minute value into a position for them.
     */
    public final Spinner spinnerBleInterval;
    public final Spinner spinnerAlarmRepeat;
    public final Spinner spinnerAlarmDelay;
    public final Spinner spinnerInterval;
    public final View layoutSync;
    public final View buttonPassword;
    public final View layoutE1;
    public final View layoutE2;
    public final View textViewBLEConfigAlert;
    public final View layoutContent;
    public final View layoutLoading;
    public final View cardViewErrors;
    public final TextView textViewErrors;
    public final View cardViewSettings;
    public final TextView textViewDeviceName;
    public final TextView textViewDeviceId;
    public final TextView textViewInterval;
    public final TextView textViewLastSeen;
    public final TextView textViewRssi;
    public final View imageViewBattery;
    public final TextView textViewBattery;
    public final CardView cardViewHumidity;
    public final View linearSave;
    public final View textViewStart;
    public final TextView textViewStart2;
    public final TextView textViewAddressStart;
    public final TextView textViewAddressStart2;
    public final TextView textViewAddressStop;
    public final TextView textViewAddressStop2;
    /**
     * The four channel rows come from one layout, so each row holds the same child ids. Separate
     * bindings keep the rows apart.
     */
    public final SensorLimitsBinding sensorT1;
    public final SensorLimitsBinding sensorT2;
    public final SensorLimitsBinding sensorT3;
    public final SensorLimitsBinding sensorT4;
    public final CardBinding cardTemperature;
    public final CardBinding cardExtra;

    /**
     * Private, so instances come only from inflate, which guarantees that root is the inflated
     * activity_sensor layout. Every lookup below searches the whole tree and returns the first
     * view with that id, depth first.
     */
    private ActivitySensorBinding(LinearLayout root) {
        this.root = root;
        buttonCancel = root.findViewById(R.id.buttonCancel);
        buttonRecordingNew = root.findViewById(R.id.buttonRecordingNew);
        buttonRecordingContinue = root.findViewById(R.id.buttonRecordingContinue);
        cardViewRecording = root.findViewById(R.id.cardViewRecording);
        buttonRecording = root.findViewById(R.id.buttonRecording);
        textInputName = root.findViewById(R.id.textInputName);
        editTextName = root.findViewById(R.id.editTextName);
        checkBoxClear = root.findViewById(R.id.checkBoxClear);
        buttonSync = root.findViewById(R.id.buttonSync);
        textViewClear = root.findViewById(R.id.textViewClear);
        editTextHumidityMin = root.findViewById(R.id.editTextHumidityMin);
        editTextHumidityMax = root.findViewById(R.id.editTextHumidityMax);
        editTextE1 = root.findViewById(R.id.editTextE1);
        editTextE2 = root.findViewById(R.id.editTextE2);
        layoutAlarms = root.findViewById(R.id.layoutAlarms);
        layoutChannels = root.findViewById(R.id.layoutChannels);
        buttonClose = root.findViewById(R.id.buttonClose);
        buttonSave = root.findViewById(R.id.buttonSave);
        textViewDate = root.findViewById(R.id.textViewDate);
        textViewTime = root.findViewById(R.id.textViewTime);
        buttonDate = root.findViewById(R.id.buttonDate);
        buttonTime = root.findViewById(R.id.buttonTime);
        spinnerBleInterval = root.findViewById(R.id.spinnerBleInterval);
        spinnerAlarmRepeat = root.findViewById(R.id.spinnerAlarmRepeat);
        spinnerAlarmDelay = root.findViewById(R.id.spinnerAlarmDelay);
        spinnerInterval = root.findViewById(R.id.spinnerInterval);
        layoutSync = root.findViewById(R.id.layoutSync);
        buttonPassword = root.findViewById(R.id.buttonPassword);
        layoutE1 = root.findViewById(R.id.layoutE1);
        layoutE2 = root.findViewById(R.id.layoutE2);
        textViewBLEConfigAlert = root.findViewById(R.id.textViewBLEConfigAlert);
        layoutContent = root.findViewById(R.id.layoutContent);
        layoutLoading = root.findViewById(R.id.layoutLoading);
        cardViewErrors = root.findViewById(R.id.cardViewErrors);
        textViewErrors = root.findViewById(R.id.textViewErrors);
        cardViewSettings = root.findViewById(R.id.cardViewSettings);
        textViewDeviceName = root.findViewById(R.id.textViewDeviceName);
        textViewDeviceId = root.findViewById(R.id.textViewDeviceId);
        textViewInterval = root.findViewById(R.id.textViewInterval);
        textViewLastSeen = root.findViewById(R.id.textViewLastSeen);
        textViewRssi = root.findViewById(R.id.textViewRssi);
        imageViewBattery = root.findViewById(R.id.imageViewBattery);
        textViewBattery = root.findViewById(R.id.textViewBattery);
        cardViewHumidity = root.findViewById(R.id.cardViewHumidity);
        linearSave = root.findViewById(R.id.linearSave);
        textViewStart = root.findViewById(R.id.textViewStart);
        textViewStart2 = root.findViewById(R.id.textViewStart2);
        textViewAddressStart = root.findViewById(R.id.textViewAddressStart);
        textViewAddressStart2 = root.findViewById(R.id.textViewAddressStart2);
        textViewAddressStop = root.findViewById(R.id.textViewAddressStop);
        textViewAddressStop2 = root.findViewById(R.id.textViewAddressStop2);
        // Each row is found by its include id, and its children are then searched only within that
        // row. Looking up R.id.editTextMin from root would return the same view for all four
        // channels, namely the one in whichever row comes first in the tree.
        sensorT1 = new SensorLimitsBinding(root.findViewById(R.id.sensorT1));
        sensorT2 = new SensorLimitsBinding(root.findViewById(R.id.sensorT2));
        sensorT3 = new SensorLimitsBinding(root.findViewById(R.id.sensorT3));
        sensorT4 = new SensorLimitsBinding(root.findViewById(R.id.sensorT4));
        // Java infers CardView from the constructor parameter, so an included view of another type
        // fails here with a ClassCastException.
        cardTemperature = new CardBinding(root.findViewById(R.id.cardTemperature));
        cardExtra = new CardBinding(root.findViewById(R.id.cardExtra));
    }

    public static ActivitySensorBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent. The cast requires the layout's top view to be a LinearLayout.
        return new ActivitySensorBinding((LinearLayout) inflater.inflate(R.layout.activity_sensor, null, false));
    }

    /**
     * The view to attach to the window, for example with setContentView.
     */
    public LinearLayout getRoot() {
        return root;
    }

    /** View binding of item_sensor_limits.xml: one temperature channel's limits. */
    public static final class SensorLimitsBinding {
        /**
         * The included row itself, so a whole channel row can be shown or hidden as one unit.
         */
        private final View root;
        public final TextView textViewTitle;
        public final EditText editTextMin;
        public final EditText editTextMax;

        /**
         * Package-private, so code outside the package gets these only from ActivitySensorBinding.
         * root must be the included row, not the activity root.
         */
        SensorLimitsBinding(View root) {
            this.root = root;
            // These ids repeat in every row, and searching from this row's root picks this row's
            // views.
            textViewTitle = root.findViewById(R.id.textViewTitle);
            editTextMin = root.findViewById(R.id.editTextMin);
            editTextMax = root.findViewById(R.id.editTextMax);
        }

        public View getRoot() {
            return root;
        }
    }

    /** View binding of card_temperature.xml and card_extra.xml. */
    public static final class CardBinding {
        /**
         * Only the card is bound; views inside it are reached through getRoot().
         */
        private final CardView root;

        /**
         * Receives the view that ActivitySensorBinding found by the include id.
         */
        CardBinding(CardView root) {
            this.root = root;
        }

        public CardView getRoot() {
            return root;
        }
    }
}
