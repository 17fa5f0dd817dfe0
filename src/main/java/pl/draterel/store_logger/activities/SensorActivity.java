/*
 * Lets the user view one sensor's live status and edit its alarm settings, and sends pickup,
 * delivery, log sync and password commands for it. onCreate decodes the Measurement passed as JSON
 * in the "data" extra, wires the form and registers three local broadcast receivers. refreshUi
 * redraws from deviceData, which reloadDeviceData refreshes from MainActivity.connectionState.
 * Every edit runs updateSaveButton, which shows the save bar only when the form differs from
 * deviceData. Saving passes through confirmExit, exitWithSave and validateInput before
 * buildAlarmConfigResult sets result 100. Device work goes to StoreDataService as "command"
 * intents, and progress comes back by broadcast.
 */
package pl.draterel.store_logger.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelLazy;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import pl.draterel.store_logger.R;
import unnamed.Prefs;
import pl.draterel.store_logger.manager.StoreDataService;
import unnamed.ConfigData;
import unnamed.Measurement;
import unnamed.Track;
import unnamed.ConnectionState;
import unnamed.MainViewModel;

import unnamed.ActivitySensorBinding;
import unnamed.AddressItem;
import unnamed.AddressType;
import unnamed.MessageDialog;
import unnamed.ChangePasswordFragment;
import kotlin.collections.CollectionsKt;
import androidx.core.content.ContextCompat;
import unnamed.DbRepository;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.DeviceError;
import unnamed.DialogListener;
import kotlin.jvm.functions.Function1;
import androidx.core.text.HtmlCompat;
import kotlin.jvm.internal.Lambda;
import kotlin.Lazy;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.ReportDatabase;
import unnamed.PasswordFragment;
import unnamed.PermissionDialog;
import unnamed.PermissionHelper;
import unnamed.PrefManager;
import kotlin.jvm.internal.Reflection;
import kotlin.text.Regex;
import unnamed.Utils;
import kotlin.text.StringsKt;
import unnamed.TrackAction;
import unnamed.Device;
import unnamed.TrackDialog;
import unnamed.TrackEvent;
import kotlin.Unit;
import kotlinx.serialization.json.Json;

/**
 * The activity registers itself as the TextWatcher, spinner listener and checkbox listener for the
 * whole form. Text edits, spinner selections and channel ticks therefore all end in
 * updateSaveButton, and onCheckedChanged also redraws the sensor rows on "533" devices.
 */
@SuppressLint("SetTextI18n")
@AndroidEntryPoint(AppCompatActivity.class)
public final class SensorActivity extends Hilt_SensorActivity implements TextWatcher, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set once in onCreate. Nearly every method reads views through it, so none of them may run
     * before onCreate has inflated the layout.
     */
    public ActivitySensorBinding binding;
    /**
     * The receivers are created in the constructor, so they already exist when onCreate registers
     * them; onDestroy unregisters all three.
     */
    public final BroadcastReceiver archiveReceiver;
    public final BroadcastReceiver passwordReceiver;
    public final BroadcastReceiver refreshReceiver;
    /**
     * Holds whichever is open of the search dialog from showProgressDialog and the sync bar from
     * showSyncProgress. dismissSyncDialog closes it and clears the field, and setDialogProgress
     * moves it.
     */
    public ProgressDialog progressDialog;
    /**
     * Holds the password-change progress dialog from showPasswordProgress; handleSyncEndStatus
     * closes it and clears the field.
     */
    public ProgressDialog syncDialog;
    /**
     * The baseline for every comparison and redraw. It is decoded from the launching intent in
     * onCreate, then replaced by reloadDeviceData with the same-id entry of the shared measurement
     * list.
     */
    public Measurement deviceData;
    /**
     * The month is zero-based, as Calendar gives it, and is shown one higher. These fields are set
     * by the date and time pickers and by the stored date restored in onCreate.
     */
    public int pickedYear, pickedMonth, pickedDay;
    public int pickedHour, pickedMinute;
    /**
     * For kind 1 devices, becomes true at the first refresh that sees configLoaded. After that,
     * refreshUi stops overwriting the BLE interval spinner, so the user's choice stays.
     */
    public boolean alarmSpinnersSet;
    /**
     * When true, finish() closes at once. When false, finish() first checks for unsaved changes
     * and may ask the user instead of closing.
     */
    public boolean finishing;
    /**
     * The record count from the "progress" broadcast's "count" extra, used as the sync bar's
     * maximum.
     */
    public int progressMax;

    /**
     * Built in onCreate. recordingMode 1 enables the recording card, addressMode 1, 2 or 3 selects
     * pickup, delivery or both addresses, and addressInput 1 sets the track dialog's input flag.
     */
    public Prefs settingManager;
    /**
     * Injected by Hilt; onArchiveButtonClick reads the sync start timestamp from it for this
     * device and track.
     */
    @Inject
    public PrefManager prefManager;

    /**
     * The first item of the sensor menu. It stays null until onCreateOptionsMenu runs, and for
     * kind 0 devices, because that method returns before inflating; every use checks for null.
     */
    public MenuItem optionsMenuItem;
    /**
     * Injected by Hilt; holds the recording state and the pickup and delivery events per track and
     * device.
     */
    @Inject
    public DbRepository dbRepository;
    /**
     * Id of the current track from MainActivity.connectionState, or 0 when there is no state or no
     * track. Repository and sync calls are keyed by it together with the device id.
     */
    public int trackId;
    /**
     * Resolved on the first getValue from this activity's view model store, default factory and
     * creation extras.
     */
    public final Lazy viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(MainViewModel.class), this::getViewModelStore, this::getDefaultViewModelProviderFactory, this::getDefaultViewModelCreationExtras);
    /**
     * Replaced by the address observer on each emission; showTrackDialog reads it when the dialog
     * opens.
     */
    public List addressList = CollectionsKt.emptyList();
    /**
     * The two-digit year is used for the last-seen line. The four-digit year is used for the
     * pickup time and the version text. Both formats use the default locale.
     */
    public final SimpleDateFormat timeFormatShort = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.getDefault());
    public final SimpleDateFormat timeFormatLong = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Starts true, so the first "progress" broadcast swaps the search dialog for the counted sync
     * bar; the "start" command sets it true again for the next sync.
     */
    public boolean busy = true;

    public SensorActivity() {
        // "event-refresh-logs" redraws from the shared list with fillForm false, so edits in
        // progress survive.
        this.refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SensorActivity.reloadDevice(SensorActivity.this);
            }
        };
        // Follows a sync started by onArchiveButtonClick. "start" opens the search dialog,
        // "progress" moves the bar, and "end" or "error" closes it with a message. A missing or
        // unknown command is ignored.
        this.archiveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String stringExtra = intent.getStringExtra("command");
                if (stringExtra != null) {
                    switch (stringExtra) {
                        case "progress":
                            // Only the first progress message after "start" swaps the dialogs. For
                            // example, "start" followed by progress with count 250 and value 1
                            // opens a bar of 250 at 1; the next progress with value 2 only moves
                            // the bar.
                            if (SensorActivity.isBusy(SensorActivity.this)) {
                                SensorActivity.dismissProgressDialog(SensorActivity.this);
                                SensorActivity.setProgressMax(SensorActivity.this, intent.getIntExtra("count", 0));
                                SensorActivity activity = SensorActivity.this;
                                SensorActivity.startSyncProgress(activity, SensorActivity.getProgressMax(activity));
                            }
                            SensorActivity.setBusy(SensorActivity.this, false);
                            SensorActivity.updateProgress(SensorActivity.this, intent.getIntExtra("value", 0));
                            break;

                        // "end" closes the dialog and shows the showSyncError message.
                        case "end":
                            SensorActivity.dismissProgressDialog(SensorActivity.this);
                            SensorActivity.showNoDeviceError(SensorActivity.this);
                            break;

                        case "error":
                            SensorActivity.dismissProgressDialog(SensorActivity.this);
                            // A missing "value" defaults to 1, which showErrorMessage shows as the
                            // unknown-error text.
                            int error = intent.getIntExtra("value", 1);

                            // Code 3, which is shown as the device-not-found text, also reloads
                            // the device from the shared list before the message appears.
                            if (error == 3) {
                                SensorActivity.reloadDevice(SensorActivity.this);
                            }

                            SensorActivity.showErrorCode(SensorActivity.this, error);
                            break;

                        case "start":
                            SensorActivity.showProgressStart(SensorActivity.this);
                            // Setting busy here makes the next "progress" open a fresh counted
                            // bar.
                            SensorActivity.setBusy(SensorActivity.this, true);
                            break;

                        default:
                            break;
                    }
                }
            }
        };
        // Listens on "event-change-password" for the outcome of a change started by
        // changePassword.
        this.passwordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String stringExtra = intent.getStringExtra("command");
                // Only "end" is handled. A missing "status" counts as 1, which handleSyncEndStatus
                // reports as a password error.
                if ("end".equals(stringExtra)) {
                    SensorActivity.handleSyncEnd(SensorActivity.this, intent.getIntExtra("status", 1));
                }
            }
        };
    }

    /**
     * Order matters here. deviceData must be decoded before the kind, type and name checks that
     * shape the layout. The channel checkbox listeners are attached before refreshUi(true) fills
     * the form, so the fill's setChecked calls already run updateSaveButton. The text and spinner
     * listeners are attached only after the fill.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySensorBinding binding = ActivitySensorBinding.inflate(getLayoutInflater());
        this.binding = binding;

        LinearLayout root = binding.getRoot();
        setContentView(root);

        // Observed with this activity as the lifecycle owner, so emissions stop when it is
        // destroyed.
        LiveData addresses = ((MainViewModel) this.viewModel.getValue()).getAddressList();

        // Kotlin Function1 wrapper; a null list from the view model throws here instead of being
        // stored.
        final class AddressListCallback extends Lambda implements Function1 {
            public AddressListCallback() {
                super(1);
            }

            public final void invoke(List list) {
                SensorActivity activity = SensorActivity.this;
                Objects.requireNonNull(list);
                SensorActivity.setAddressList(activity, list);
            }

            @Override
            public Object invoke(Object o) {
                invoke((List) o);
                return Unit.INSTANCE;
            }
        }

        // showTrackDialog offers the observed address list after its blank first item. The list
        // stays empty until the first emission.
        addresses.observe(this, new AddressListCallback()::invoke);

        this.settingManager = new Prefs(this);
        ConnectionState status = MainActivity.connectionState;
        Track track;
        // For example, no connection state, or a state without a track, gives 0.
        this.trackId = (status == null || (track = status.track()) == null) ? 0 : track.id;

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ActionBar actionBar2 = getSupportActionBar();

        if (actionBar2 != null) {
            actionBar2.setDisplayShowHomeEnabled(true);
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.refreshReceiver, new IntentFilter("event-refresh-logs"));
        String data = getIntent().getStringExtra("data");
        // The activity must be started with a "data" extra holding a Measurement as JSON; without
        // it, onCreate throws a NullPointerException here.
        Objects.requireNonNull(data);
        this.deviceData = Json.Default.decodeFromString(Measurement.Companion.serializer(), data);

        setTitle(Measurement.getDisplayName(deviceData.kind, deviceData.name));
        CardView card_recording = findViewById(R.id.card_recording);
        CardView card_humidity = findViewById(R.id.card_humidity);

        // Kind 1 devices have no recording or humidity cards.
        if (deviceData.kind == 1) {
            card_recording.setVisibility(View.GONE);
            card_humidity.setVisibility(View.GONE);
        }

        ActivitySensorBinding binding2 = this.binding;

        // In recording mode the main button reflects the repository state. Recording shows the
        // delivery label together with Cancel, finished shows New and Continue, and any other
        // state shows the pickup label.
        if (this.settingManager.recordingMode == 1) {

            // Cancel confirms and runs startPickup, which returns to the pickup state without
            // recording an event. Continue confirms and runs startDelivery, which reopens the
            // recording. New confirms and records a fresh pickup with an empty note.
            binding2.buttonCancel.setOnClickListener(view -> onPickupButtonClick(this, view));
            binding2.buttonRecordingNew.setOnClickListener(view -> onRecordingNewClick(this, view));
            binding2.buttonRecordingContinue.setOnClickListener(view -> onDeliveryButtonClick(this, view));
            binding2.cardViewRecording.setVisibility(View.VISIBLE);
            // Read once to set up the button; onRecordButtonClick asks the repository again on
            // each click.
            boolean started = getDbRepository().isRecording(this.trackId, deviceData.id);
            binding2.buttonRecording.setOnClickListener(view -> onRecordButtonClick(this, view));

            if (started) {
                binding2.buttonCancel.setVisibility(View.VISIBLE);
                binding2.buttonRecording.setText(getString(R.string.recording_config_delivery));
                binding2.buttonRecording.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.recording_delivery)));
            } else {
                boolean finished = getDbRepository().isFinished(this.trackId, deviceData.id);

                if (finished) {
                    binding2.buttonRecording.setVisibility(View.GONE);
                    binding2.buttonRecordingNew.setVisibility(View.VISIBLE);
                    binding2.buttonRecordingContinue.setVisibility(View.VISIBLE);
                }

                binding2.buttonCancel.setVisibility(View.GONE);
                binding2.buttonRecording.setText(getString(R.string.recording_config_pickup));
            }

            refreshAddresses();
        }

        // Device names without "533" keep only the untitled T1 row and no channel picker; names
        // with it get titles on rows T2 to T4.
        if (!StringsKt.contains(deviceData.deviceName, "533", false)) {
            card_humidity.setVisibility(View.GONE);
            binding2.sensorT1.textViewTitle.setVisibility(View.GONE);
            binding2.sensorT2.getRoot().setVisibility(View.GONE);
            binding2.sensorT3.getRoot().setVisibility(View.GONE);
            binding2.sensorT4.getRoot().setVisibility(View.GONE);
            findViewById(R.id.textViewChannels).setVisibility(View.GONE);
            findViewById(R.id.dividerE1).setVisibility(View.GONE);
        } else {
            binding2.sensorT2.textViewTitle.setText("T2");
            binding2.sensorT3.textViewTitle.setText("T3");
            binding2.sensorT4.textViewTitle.setText("T4");
        }

        // The name may have 31 characters for kinds other than 1, 15 for limited kind 1 devices
        // and 7 for other kind 1 devices. Limited devices also lose the clear and sync controls.
        if (this.deviceData.kind != 1) {
            binding2.textInputName.setCounterMaxLength(31);
            binding2.editTextName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(31)});
        } else if (Device.isLimited(this.deviceData)) {
            binding2.textInputName.setCounterMaxLength(15);
            binding2.editTextName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
            binding2.checkBoxClear.setVisibility(View.GONE);
            binding2.buttonSync.setVisibility(View.GONE);
            binding2.textViewClear.setVisibility(View.GONE);
            // onCreateOptionsMenu hides the item again for limited devices, so it ends up hidden
            // whichever of the two runs first.
            MenuItem menuItem = this.optionsMenuItem;

            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        } else {
            binding2.textInputName.setCounterMaxLength(7);
            binding2.editTextName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        }

        // Only the T1 fields get the range filter, and only on devices that are not limited. For
        // example, typing 130 stops at 13, while 12 and -4 are kept.
        if (!Device.isLimited(this.deviceData)) {
            TextView textView = getSensorEditText(0, 0);

            if (textView != null) {
                textView.setFilters(new InputFilter[]{new RangeInputFilter(-40, 125)});
            }

            TextView textView3 = getSensorEditText(0, 1);
            if (textView3 != null) {
                textView3.setFilters(new InputFilter[]{new RangeInputFilter(-40, 125)});
            }
        }

        // Humidity stays within 0 to 100 and the E limits within 1 to 9999. Every keystroke is
        // checked, so an E field cannot begin with 0, which is out of its range.
        binding2.editTextHumidityMin.setFilters(new InputFilter[]{new RangeInputFilter(0, 100)});
        binding2.editTextHumidityMax.setFilters(new InputFilter[]{new RangeInputFilter(0, 100)});
        binding2.editTextE1.setFilters(new InputFilter[]{new RangeInputFilter(1, 9999)});
        binding2.editTextE2.setFilters(new InputFilter[]{new RangeInputFilter(1, 9999)});

        if (this.deviceData.kind == 1) {
            binding2.layoutAlarms.setVisibility(View.GONE);
        }

        // Each checkbox tagged "100" to "105" must exist in layoutChannels; otherwise the lookup
        // gives null and setting the listener throws.
        for (int i = 0; i < 6; i++) {
            ((CheckBox) binding2.layoutChannels.findViewWithTag("" + (i + 100))).setOnCheckedChangeListener(this);
        }

        binding2.buttonClose.setOnClickListener(view -> onCloseButtonClick(this, view));
        binding2.buttonSave.setOnClickListener(view -> onSaveButtonClick(this, view));
        refreshUi(true);
        // The stored date is in seconds under "sensor_date_" plus the device name, and is -1 when
        // absent. Multiplying as a long keeps values above about 2.1 million seconds from
        // overflowing.
        SharedPreferences preferences = getSharedPreferences("sensors", MODE_PRIVATE);
        int time = preferences.getInt("sensor_date_" + this.deviceData.name, -1);

        if (time > -1) {
            Date date = new Date(1000 * (long) time);
            DateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            DateFormat format2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
            binding2.textViewDate.setText(format.format(date));
            binding2.textViewTime.setText(format2.format(date));

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            this.pickedYear = calendar.get(Calendar.YEAR);
            this.pickedMonth = calendar.get(Calendar.MONTH);
            this.pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
            this.pickedHour = calendar.get(Calendar.HOUR_OF_DAY);
            this.pickedMinute = calendar.get(Calendar.MINUTE);
        }

        // Both picker callbacks write into the binding captured here and into the picked fields.
        DatePickerDialog.OnDateSetListener dateSetListener = (picker, year, month, dayOfMonth) -> onDatePicked(this, binding2, picker, year, month, dayOfMonth);

        TimePickerDialog.OnTimeSetListener timeSetListener = (picker, hourOfDay, minute) -> onTimePicked(this, binding2, picker, hourOfDay, minute);

        binding2.buttonDate.setOnClickListener(view -> showDatePicker(this, dateSetListener, view));
        binding2.buttonTime.setOnClickListener(view -> showTimePicker(this, timeSetListener, view));

        // Attached after the form fill, so the initial values do not trigger the watcher; the two
        // indexes cover the min and max fields of T1 to T4.
        for (int i2 = 0; i2 < 4; i2++) {
            for (int j2 = 0; j2 < 2; j2++) {
                TextView textView2 = getSensorEditText(i2, j2);
                if (textView2 != null) {

                    textView2.addTextChangedListener(this);
                }
            }
        }

        binding2.editTextHumidityMin.addTextChangedListener(this);
        binding2.editTextHumidityMax.addTextChangedListener(this);
        binding2.editTextE1.addTextChangedListener(this);
        binding2.editTextE2.addTextChangedListener(this);
        binding2.editTextName.addTextChangedListener(this);
        binding2.textViewDate.addTextChangedListener(this);
        binding2.textViewTime.addTextChangedListener(this);
        binding2.spinnerBleInterval.setOnItemSelectedListener(this);
        binding2.spinnerAlarmRepeat.setOnItemSelectedListener(this);
        binding2.spinnerAlarmDelay.setOnItemSelectedListener(this);
        binding2.spinnerInterval.setOnItemSelectedListener(this);
        // The sync row is always shown; for limited kind 1 devices, only its button and clear
        // option were hidden above.
        binding2.layoutSync.setVisibility(View.VISIBLE);
        binding2.buttonSync.setOnClickListener(view -> onArchiveButtonClick(this, binding2, view));
        binding2.buttonPassword.setOnClickListener(view -> onPasswordButtonClick(this, view));

        // The password button appears only for locked devices, and refreshUi applies the same rule
        // on each redraw.
        if (!this.deviceData.locked) {
            binding2.buttonPassword.setVisibility(View.GONE);
        }

        // Registered last and removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.archiveReceiver, new IntentFilter("event-archive"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.passwordReceiver, new IntentFilter("event-change-password"));
    }

    /**
     * The static helpers below take the activity explicitly and forward to its instance members.
     * The click lambdas, receivers and dialog listeners call through them.
     */
    public static final void onRecordingNewClick(SensorActivity activity, View view) {
        activity.confirmReset();
    }

    /**
     * Starts a log sync on the service. Locked devices and devices with syncAllowed false get a
     * message instead. Pickup and delivery set that flag on the matching entry of the shared list,
     * and reloadDeviceData makes deviceData that list's entry. The start timestamp comes from
     * PrefManager for this device and track, and progress returns through archiveReceiver.
     */
    public static final void onArchiveButtonClick(SensorActivity activity, ActivitySensorBinding binding2, View it) {
        if (activity.deviceData.locked) {
            activity.showMessageRes(R.string.aldertConfigModeNotCompatibleToSyncLogs);
            return;
        }

        if (!activity.deviceData.syncAllowed) {
            activity.showMessageRes(R.string.synchronizationNotAllowed);
            return;
        }

        Intent intent = new Intent(activity, StoreDataService.class);
        intent.putExtra("command", "getArchiveData");
        intent.putExtra("deviceAddress", activity.deviceData.address);
        intent.putExtra("clear", binding2.checkBoxClear.isChecked());
        intent.putExtra("timestampStart", activity.getPrefManager().getSyncTimestamp(activity.deviceData.id, activity.trackId));
        activity.startService(intent);
    }

    public static final void onPasswordButtonClick(SensorActivity activity, View it) {
        activity.showSetPasswordDialog();
    }

    public static final void onDeliveryButtonClick(SensorActivity activity, View it) {
        activity.confirmDelivery();
    }

    /**
     * When not recording, the button offers a pickup; when recording, it offers a delivery.
     */
    public static final void onRecordButtonClick(SensorActivity activity, View it) {
        if (!activity.getDbRepository().isRecording(activity.trackId, activity.deviceData.id)) {
            activity.startPickupOrConfirm();
        } else {
            activity.startDeliveryOrConfirm();
        }
    }

    /**
     * Closes without the unsaved-changes check and without setting a result.
     */
    public static final void onCloseButtonClick(SensorActivity activity, View it) {
        activity.finishing = true;
        activity.finish();
    }

    public static final void onSaveButtonClick(SensorActivity activity, View it) {
        activity.confirmExit();
    }

    /**
     * Shows the month one higher than the picker's zero-based value, so month 0, day 5 appears as
     * .../01/05. If no time has been chosen yet, the current time fills it in, so both fields end
     * up set.
     */
    public static final void onDatePicked(SensorActivity activity, ActivitySensorBinding binding2, DatePicker datePicker, int year, int month, int dayOfMonth) {
        activity.pickedYear = year;
        activity.pickedMonth = month;
        activity.pickedDay = dayOfMonth;

        TextView textView = binding2.textViewDate;

        String format = String.format("%04d/%02d/%02d", year, month + 1, dayOfMonth);
        textView.setText(format);
        CharSequence text = binding2.textViewTime.getText();

        if (text.length() == 0) {
            Calendar instance = Calendar.getInstance();
            activity.pickedHour = instance.get(Calendar.HOUR_OF_DAY);
            activity.pickedMinute = instance.get(Calendar.MINUTE);
            TextView textView2 = binding2.textViewTime;

            String format2 = String.format("%02d:%02d", activity.pickedHour, activity.pickedMinute);
            textView2.setText(format2);
        }
    }

    /**
     * Mirrors onDatePicked: if no date has been chosen yet, today's date fills it in, with the
     * month shown one higher.
     */
    public static final void onTimePicked(SensorActivity activity, ActivitySensorBinding binding2, TimePicker timePicker, int hour, int minute) {
        activity.pickedHour = hour;
        activity.pickedMinute = minute;
        TextView textView = binding2.textViewTime;

        String format = String.format("%02d:%02d", hour, minute);
        textView.setText(format);
        CharSequence text = binding2.textViewDate.getText();

        if (text.length() == 0) {
            Calendar instance = Calendar.getInstance();
            activity.pickedYear = instance.get(Calendar.YEAR);
            activity.pickedMonth = instance.get(Calendar.MONTH);
            activity.pickedDay = instance.get(Calendar.DAY_OF_MONTH);
            TextView textView2 = binding2.textViewDate;

            String format2 = String.format("%04d/%02d/%02d", activity.pickedYear, activity.pickedMonth + 1, activity.pickedDay);
            textView2.setText(format2);
        }
    }

    /**
     * Opens on today's date rather than on the picked one. The maximum is now plus 86400000 ms,
     * which is one day, so tomorrow is the latest date that can be chosen.
     */
    public static final void showDatePicker(SensorActivity activity, DatePickerDialog.OnDateSetListener dateSetListener, View it) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime() + 86400000L);
        datePickerDialog.show();
    }

    /**
     * Opens in 24-hour mode and starts from the clock rather than from the picked fields.
     */
    public static final void showTimePicker(SensorActivity activity, TimePickerDialog.OnTimeSetListener timeSetListener, View it) {
        Calendar calendar = Calendar.getInstance();
        // The picker offers the next minute; at minute 59 that is the next hour.
        calendar.add(Calendar.MINUTE, 1);
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, timeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }

    /**
     * Granted permissions lead to the change-password dialog; a refusal only shows a toast.
     */
    public static final void onLocationPermissionResult(SensorActivity activity, boolean result) {
        if (result) {
            activity.showChangePasswordDialog();
        } else {
            Toast.makeText(activity, activity.getString(R.string.permissionNotGranted), Toast.LENGTH_SHORT).show();
        }
    }

    public static final void startPickupFromDialog(SensorActivity activity) {
        activity.startPickup();
    }

    public static final void startDeliveryFromDialog(SensorActivity activity) {
        activity.startDelivery();
    }

    public static final Measurement getDeviceData(SensorActivity activity) {
        return activity.deviceData;
    }

    public static final boolean isBusy(SensorActivity activity) {
        return activity.busy;
    }

    public static final int getProgressMax(SensorActivity activity) {
        return activity.progressMax;
    }

    /**
     * Both entries need at least 6 characters and must match; for example, a 5-character password
     * shows the invalid-password toast with 6. On success, the password progress dialog opens and
     * the service gets "ble-password-change", and the outcome arrives through passwordReceiver.
     */
    public static final void changePassword(SensorActivity activity, String firstPassword, String confirmPassword) {
        int minLength = 6;

        if (firstPassword.length() < 6) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.invalidPassword, minLength), Toast.LENGTH_SHORT).show();
            return;
        }

        if (confirmPassword.length() < minLength) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.invalidPassword, minLength), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!TextUtils.equals(firstPassword, confirmPassword)) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.passwordsNotMatch), Toast.LENGTH_SHORT).show();
            return;
        }

        activity.showPasswordProgress();
        Intent intent = new Intent(activity.getApplicationContext(), StoreDataService.class);
        intent.putExtra("command", "ble-password-change");
        intent.putExtra("address", activity.deviceData.address);
        intent.putExtra("password", firstPassword);
        activity.startService(intent);
    }

    public static final void handleSyncEnd(SensorActivity activity, int status) {
        activity.handleSyncEndStatus(status);
    }

    public static final void dismissProgressDialog(SensorActivity activity) {
        activity.dismissSyncDialog();
    }

    public static final void reloadDevice(SensorActivity activity) {
        activity.reloadDeviceData();
    }

    /**
     * Only stores the result; the caller then marks the activity as finishing and closes it.
     */
    public static final void saveConfigAndFinish(SensorActivity activity) {
        activity.buildAlarmConfigResult();
    }

    public static final void updateProgress(SensorActivity activity, int position) {
        activity.setDialogProgress(position);
    }

    /**
     * A password of 6 or more characters goes to the service as "ble-password", and the activity
     * closes at once with finishing set, without waiting for a reply. A shorter one only shows a
     * toast.
     */
    public static final void setPassword(SensorActivity activity, String password) {
        if (password.length() >= 6) {
            Intent intent = new Intent(activity.getApplicationContext(), StoreDataService.class);
            intent.putExtra("command", "ble-password");
            intent.putExtra("address", activity.deviceData.address);
            intent.putExtra("password", password);
            activity.startService(intent);
            activity.finishing = true;
            activity.finish();
            return;
        }

        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.invalidPassword, 6), Toast.LENGTH_SHORT).show();
    }

    public static final void setFinishing(SensorActivity activity, boolean state) {
        activity.finishing = state;
    }

    public static final void setBusy(SensorActivity activity, boolean state) {
        activity.busy = state;
    }

    public static final void setAddressList(SensorActivity activity, List newList) {
        activity.addressList = newList;
    }

    public static final void setProgressMax(SensorActivity activity, int max) {
        activity.progressMax = max;
    }

    public static final void showNoDeviceError(SensorActivity activity) {
        activity.showSyncError();
    }

    public static final void showErrorCode(SensorActivity activity, int code) {
        activity.showErrorMessage(code);
    }

    public static final void showProgressStart(SensorActivity activity) {
        activity.showProgressDialog();
    }

    public static final void showMessageResource(SensorActivity activity, int resId) {
        activity.showMessageRes(resId);
    }

    public static final void startSyncProgress(SensorActivity activity, int max) {
        activity.showSyncProgress(max);
    }

    public static final void onPickupNoteEntered(SensorActivity activity, String note) {
        activity.startPickupWithNote(note);
    }

    public static final void onDeliveryNoteEntered(SensorActivity activity, String note) {
        activity.startDeliveryWithNote(note);
    }

    /**
     * Granted permissions lead on to the save dialog; a refusal shows a toast and the activity
     * stays open.
     */
    public static final void onExitConfirmed(SensorActivity activity, boolean result) {
        if (result) {
            activity.exitWithSave();
        } else {
            Toast.makeText(activity, activity.getString(R.string.permissionNotGranted), Toast.LENGTH_SHORT).show();
        }
    }

    public static final boolean canSave(SensorActivity activity) {
        return activity.validateInput();
    }

    /**
     * Kotlin default-argument bridge: bit 0 of the mask selects the default empty note. The dialog
     * callers pass null and 1, so they record a pickup with an empty note.
     */
    public static void startPickupWithNoteDefault(SensorActivity sensorActivity, String str, int i, Object obj) {
        sensorActivity.startPickupWithNote((i & 1) != 0 ? "" : str);
    }

    /**
     * The same bridge for deliveries.
     */
    public static void startDeliveryWithNoteDefault(SensorActivity sensorActivity, String str, int i, Object obj) {
        sensorActivity.startDeliveryWithNote((i & 1) != 0 ? "" : str);
    }

    public static final void onPickupButtonClick(SensorActivity activity, View it) {
        activity.confirmPickup();
    }

    /**
     * Replaces deviceData with the shared entry that has the same id. The loop does not stop at
     * the first match, so with duplicates the last one wins. Any exception is dropped, leaving the
     * screen as it was. Called from onResume, the refresh broadcast and sync error 3.
     */
    public final void reloadDeviceData() {

        try {

            Iterable list = MainActivity.connectionState != null ? MainActivity.connectionState.measurements() : null;

            if (list != null) {
                for (Measurement entry : (Iterable<Measurement>) list) {
                    if (this.deviceData.id == entry.id) {
                        this.deviceData = entry;
                    }
                }
            }

            refreshUi(false);
        } catch (Exception unused) {
        }
    }

    /**
     * Bits 0 to 3 show or hide rows T1 to T4, and bits 4 and 5 show or hide the E1 and E2 rows
     * with their dividers. For example, mask 19 (binary 010011) shows T1, T2 and E1 and hides T3,
     * T4 and E2. Higher bits are ignored.
     */
    public final void updateSensorVisibility(int visibilityBitmask) {

        for (int i = 0; i < 4; i++) {

            if (!isBitSet(visibilityBitmask, i)) {

                switch (i) {
                    case 0:
                        binding.sensorT1.getRoot().setVisibility(View.GONE);
                        break;

                    case 1:
                        binding.sensorT2.getRoot().setVisibility(View.GONE);
                        break;

                    case 2:
                        binding.sensorT3.getRoot().setVisibility(View.GONE);
                        break;

                    case 3:
                        binding.sensorT4.getRoot().setVisibility(View.GONE);
                        break;
                }
            } else {

                switch (i) {
                    case 0:
                        binding.sensorT1.getRoot().setVisibility(View.VISIBLE);
                        break;

                    case 1:
                        binding.sensorT2.getRoot().setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        binding.sensorT3.getRoot().setVisibility(View.VISIBLE);
                        break;

                    case 3:
                        binding.sensorT4.getRoot().setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        for (int i = 0; i < 2; i++) {

            if (!isBitSet(visibilityBitmask, i + 4)) {

                switch (i) {
                    case 0:
                        binding.layoutE1.setVisibility(View.GONE);
                        findViewById(R.id.dividerE1).setVisibility(View.GONE);
                        break;

                    case 1:
                        binding.layoutE2.setVisibility(View.GONE);
                        findViewById(R.id.dividerE2).setVisibility(View.GONE);
                        break;
                }
            } else {

                switch (i) {
                    case 0:
                        binding.layoutE1.setVisibility(View.VISIBLE);
                        findViewById(R.id.dividerE1).setVisibility(View.VISIBLE);
                        break;

                    case 1:
                        binding.layoutE2.setVisibility(View.VISIBLE);
                        findViewById(R.id.dividerE2).setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * Called only from exitWithSave, after validateInput has passed. Unparsable temperatures fall
     * back to -20 and 120. Humidity is read only for type 1, with empty fields giving 0 and 100. E
     * limits are read only for type 2, with empty fields giving 0. For other types these stay as a
     * new ConfigData holds them.
     */
    public final void buildAlarmConfigResult() {
        ConfigData alarmConfig = new ConfigData();
        alarmConfig.deviceId = this.deviceData.id;

        for (int i = 0; i < 4; i++) {
            EditText textView = getSensorEditText(i, 0);
            Float f = StringsKt.toFloatOrNull(String.valueOf(textView != null ? textView.getText() : null));
            alarmConfig.minTemp[i] = f != null ? f.floatValue() : -20.0f;
            EditText textView2 = getSensorEditText(i, 1);
            Float f2 = StringsKt.toFloatOrNull(String.valueOf(textView2 != null ? textView2.getText() : null));
            alarmConfig.maxTemp[i] = f2 != null ? f2.floatValue() : 120.0f;
        }

        if (this.deviceData.type == 1) {
            Integer g = StringsKt.toIntOrNull(binding.editTextHumidityMin.getText().toString());
            alarmConfig.minHumidity = g != null ? g.intValue() : 0;
            Integer g2 = StringsKt.toIntOrNull(binding.editTextHumidityMax.getText().toString());
            alarmConfig.maxHumidity = g2 != null ? g2.intValue() : 100;
        }

        if (this.deviceData.type == 2) {
            int[] iArr = alarmConfig.limits;
            Integer g3 = StringsKt.toIntOrNull(binding.editTextE1.getText().toString());
            iArr[0] = g3 != null ? g3.intValue() : 0;
            int[] iArr2 = alarmConfig.limits;
            Integer g4 = StringsKt.toIntOrNull(binding.editTextE2.getText().toString());
            iArr2[1] = g4 != null ? g4.intValue() : 0;
        }

        // The name is trimmed, and kind 1 names also pass through Utils.normalize, as in
        // updateSaveButton, so both methods build the same name.
        alarmConfig.name = StringsKt.trim(String.valueOf(binding.editTextName.getText())).toString();

        if (this.deviceData.kind == 1) {
            alarmConfig.name = Utils.normalize(alarmConfig.name, true, false);
        }

        alarmConfig.bleInterval = getIntervalSeconds();
        alarmConfig.address = this.deviceData.address;
        alarmConfig.intervalIndex = binding.spinnerInterval.getSelectedItemPosition();
        alarmConfig.alarmDelayIndex = binding.spinnerAlarmDelay.getSelectedItemPosition();
        alarmConfig.alarmRepeatIndex = binding.spinnerAlarmRepeat.getSelectedItemPosition();
        // The three spinner positions index ConfigData.VALUES directly, so every spinner must
        // hold exactly as many entries as VALUES and have a selection.
        alarmConfig.interval = ConfigData.VALUES[alarmConfig.intervalIndex];
        alarmConfig.alarmRepeat = ConfigData.VALUES[alarmConfig.alarmRepeatIndex];
        alarmConfig.alarmDelay = ConfigData.VALUES[alarmConfig.alarmDelayIndex];

        alarmConfig.channelMask = buildSensorMask();

        // The caller receives result code 100 with the ConfigData JSON under "alarmConfig" and the
        // device id. Nothing is sent to the device here.
        Intent intent = new Intent();
        intent.putExtra("alarmConfig", Json.Default.encodeToString(ConfigData.Companion.serializer(), alarmConfig));
        intent.putExtra("deviceId", this.deviceData.id);
        setResult(100, intent);
    }

    /**
     * fillForm true also overwrites the editable form with the device's values. false refreshes
     * only the status parts, so refreshes from broadcasts do not discard edits in progress.
     */
    public final void refreshUi(boolean fillForm) {
        int i;
        TextView textView;
        ActivitySensorBinding binding2 = this.binding;

        // A kind 1 device shows the configuration alert until its config has loaded.
        if (this.deviceData.kind == 1) {
            View textViewBLEConfigAlert = binding2.textViewBLEConfigAlert;
            textViewBLEConfigAlert.setVisibility(!this.deviceData.configLoaded ? View.VISIBLE : View.GONE);
        }

        binding2.layoutContent.setVisibility(View.VISIBLE);
        binding2.layoutLoading.setVisibility(View.GONE);
        // Counts the shared list's entries whose serial equals this device's, this device
        // included; Objects.equals also matches two null serials. For example, two entries with
        // the same serial give 2, which shows the error card with the multiple-wireless line. The
        // overflow branch is Kotlin's count guard.
        ArrayList list = MainActivity.connectionState != null ? MainActivity.connectionState.measurements() : null;

        if (list == null || list.isEmpty()) {
            i = 0;
        } else {
            Iterator it = list.iterator();
            i = 0;

            while (it.hasNext()) {
                Measurement other = (Measurement) it.next();
                if (Objects.equals(this.deviceData.getSerial(), other.getSerial()) && ++i < 0) {
                    CollectionsKt.throwCountOverflow();
                }
            }
        }

        View cardViewErrors = binding2.cardViewErrors;
        cardViewErrors.setVisibility(this.deviceData.hasErrors() || i > 1 ? View.VISIBLE : View.GONE);
        // The error text is rebuilt from empty on each refresh, in a fixed order.
        binding2.textViewErrors.setText(null);

        // errors is indexed by DeviceError ordinal, so its order must match that enum.
        if (this.deviceData.errors[DeviceError.BRING_UP.ordinal()]) {
            binding2.textViewErrors.append(getString(R.string.aldert_error_BRING_UP));
            binding2.textViewErrors.append("\n");
        }

        if (this.deviceData.errors[DeviceError.NO_CAL.ordinal()]) {
            binding2.textViewErrors.append(getString(R.string.aldert_error_NO_CAL_LOW));
            binding2.textViewErrors.append("\n");
        }

        if (this.deviceData.hasHighError()) {
            binding2.textViewErrors.append(getString(R.string.aldert_error_HI));
            binding2.textViewErrors.append("\n");
        }

        // The low line appears once, whether the low error is on the temperature or only on the
        // humidity.
        if (!this.deviceData.hasLowError()) {
            if (this.deviceData.hasHumidityLowError()) {
                binding2.textViewErrors.append(getString(R.string.aldert_error_LO));
                binding2.textViewErrors.append("\n");
            }
        } else {
            binding2.textViewErrors.append(getString(R.string.aldert_error_LO));
            binding2.textViewErrors.append("\n");
        }

        if (i > 1) {
            String multimins = "  " + getString(R.string.moreThanOneWireless);
            SpannableString spannableString = new SpannableString(multimins);
            // The image replaces the first of the two leading spaces. The span is exclusive at
            // both ends, so text appended later does not join it.
            spannableString.setSpan(new ImageSpan(this, R.drawable.ic_error_red_28dp), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            binding2.textViewErrors.append(spannableString);
            binding2.textViewErrors.append("\n");
        }

        if (this.deviceData.hasWarnings()) {
            String err_mins = "  " + getString(R.string.aldert_error_errors);
            SpannableString spannableString2 = new SpannableString(err_mins);
            spannableString2.setSpan(new ImageSpan(this, R.drawable.ic_error_outline_gray_24dp), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            binding2.textViewErrors.append(spannableString2);
            binding2.textViewErrors.append("\n");

            // The errors-may-occur line is skipped for uninstalled devices, which get their own
            // line below.
            if (!this.deviceData.isUninstalled()) {
                binding2.textViewErrors.append(getString(R.string.errorsMayOccur));
                binding2.textViewErrors.append("\n");
            }
        }

        if (this.deviceData.isUninstalled()) {
            String uninstalled_mins = "  " + getString(R.string.aldert_error_uninstalled);
            SpannableString spannableString3 = new SpannableString(uninstalled_mins);
            spannableString3.setSpan(new ImageSpan(this, R.drawable.ic_check_circle_1_100), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            binding2.textViewErrors.append(spannableString3);
            binding2.textViewErrors.append("\n");
        }

        TextView textView4 = binding2.textViewErrors;
        textView4.setText(textView4.getText());

        // Kind 1 devices have the settings card hidden on each refresh.
        if (this.deviceData.kind == 1) {
            binding2.cardViewSettings.setVisibility(View.GONE);
        }

        // The menu title offers unlocking for locked devices and a password change otherwise.
        // onCreateOptionsMenu sets the same titles when the menu is first built.
        if (!this.deviceData.locked) {
            binding2.buttonPassword.setVisibility(View.GONE);
            MenuItem menuItem = this.optionsMenuItem;

            if (menuItem != null) {
                menuItem.setTitle(R.string.aldert_changePassword);
            }
        } else {
            binding2.buttonPassword.setVisibility(View.VISIBLE);
            MenuItem menuItem2 = this.optionsMenuItem;
            if (menuItem2 != null) {
                menuItem2.setTitle(R.string.alertUnlockMode);
            }
        }

        binding2.textViewDeviceName.setText(this.deviceData.deviceName);
        binding2.textViewDeviceId.setText(String.valueOf(this.deviceData.id));
        // The interval is in milliseconds; 300000 shows as 5 followed by the short minute label.
        binding2.textViewInterval.setText(this.deviceData.interval / 60 / 1000 + " " + getString(R.string.minuteShortCaps));
        long currentTimeMillis = System.currentTimeMillis();
        // The cast applies after dividing, so a difference of days fits. For example, a
        // difference of 125000 ms gives 125, and the text shows 125 / 60 = 2.
        int nowInSeconds = (int) ((currentTimeMillis - this.deviceData.timestamp * 1000L) / 1000);
        textView = binding2.textViewLastSeen;
        String format2 = getString(R.string.secAgo, nowInSeconds / 60);
        DateFormat simpleDateFormat = this.timeFormatShort;
        long lastSeenMillis = this.deviceData.timestamp * 1000L;
        // trimIndent drops the blank first and last lines and the shared indent. That leaves two
        // lines: the minutes-ago text and the short timestamp.
        textView.setText(StringsKt.trimIndent("\n            " + format2 + "\n            " + simpleDateFormat.format(new Date(lastSeenMillis)) + "\n            "));
        binding2.textViewLastSeen.setTextColor(ContextCompat.getColor(this, R.color.green));
        long nowSeconds = System.currentTimeMillis() / 1000;
        // The last-seen text turns red when the device is offline or has been silent for at least
        // twice its interval plus 60 s. For example, with an interval of 300000 ms the limit is
        // 660000 ms, so a reading 700 s old shows red.
        long timeDiff = (int) (nowSeconds - this.deviceData.timestamp) * 1000L;
        int intervalMillis = this.deviceData.interval * 2 + 60000;
        if (this.deviceData.offline || timeDiff >= intervalMillis) {
            binding2.textViewLastSeen.setTextColor(ContextCompat.getColor(this, R.color.red));
        }
        binding2.textViewRssi.setText(this.deviceData.rssi + " dBm");
        binding2.imageViewBattery.setVisibility(View.GONE);
        binding2.textViewBattery.setVisibility(View.VISIBLE);

        if (this.deviceData.lowBattery) {
            binding2.textViewBattery.setTextColor(ContextCompat.getColor(this, R.color.recording_delivery));
        } else {
            binding2.textViewBattery.setTextColor(Color.BLACK);
        }

        // batteryLevel is a fraction, and the cast truncates, so 0.875 shows as 87%.
        binding2.textViewBattery.setText((int) (this.deviceData.batteryLevel * 100) + "%");
        TextView textView5 = binding2.cardTemperature.getRoot().findViewById(R.id.textViewData);

        // Formatted with the default locale, so the decimal separator follows that locale; a high
        // or low error shows "-" instead.
        if (!this.deviceData.hasLowError() && !this.deviceData.hasHighError()) {
            String format = String.format(Locale.getDefault(), "%.1f", this.deviceData.temperatures[0]);
            textView5.setText(format);
        } else {
            textView5.setText("-");
        }

        // Only channel 0's alarms colour the temperature card.
        if (this.deviceData.tempLowAlarm[0] || this.deviceData.tempHighAlarm[0]) {
            binding2.cardTemperature.getRoot().setCardBackgroundColor(ContextCompat.getColor(this, R.color.alarm_red));
        } else {
            binding2.cardTemperature.getRoot().setCardBackgroundColor(ContextCompat.getColor(this, R.color.green));
        }

        binding2.cardExtra.getRoot().setVisibility(View.GONE);
        binding2.cardViewHumidity.setVisibility(View.GONE);

        if (this.deviceData.type == 1) {
            binding2.cardViewHumidity.setVisibility(View.VISIBLE);

            if (this.deviceData.humidityLowAlarm || this.deviceData.humidityHighAlarm) {
                binding2.cardViewHumidity.setCardBackgroundColor(ContextCompat.getColor(this, R.color.alarm_red));
            } else {
                binding2.cardViewHumidity.setCardBackgroundColor(ContextCompat.getColor(this, R.color.green));
            }

            TextView humidity = findViewById(R.id.textViewDataHumidity);
            // Humidity shows "-" for a humidity-low error or for any high error.
            if (this.deviceData.hasHumidityLowError() || this.deviceData.hasHighError()) {
                humidity.setText("-");
            } else {
                String format3 = String.format(Locale.getDefault(), "%.1f", this.deviceData.humidities[0]);
                humidity.setText(format3);
            }
        }

        // The humidity layout is hidden on each refresh for every type except 1.
        View layout_humidity = findViewById(R.id.linearLayout2);
        if (this.deviceData.type != 1) {
            layout_humidity.setVisibility(View.GONE);
        }

        // Type 2 devices keep the E rows, and their fields are filled from limits only on a full
        // fill.
        if (this.deviceData.type != 2) {
            binding2.layoutE1.setVisibility(View.GONE);
        } else if (fillForm) {
            TextView textViewMinH2 = binding2.editTextE1;
            textViewMinH2.setText("" + this.deviceData.limits[0]);
            TextView textViewMaxH2 = binding2.editTextE2;
            textViewMaxH2.setText("" + this.deviceData.limits[1]);
        }

        // Maps the device's BLE interval in seconds to a spinner slot by upper bound: up to 10 is
        // slot 0, up to 30 slot 1, up to 60 slot 2, and so on to 3600 at slot 7. Anything above
        // 3600 also gives slot 0. getIntervalSeconds maps the slot back, so 45 reads back as 60.
        int bleIntervalSlot;
        if (this.deviceData.bleInterval > 10) {
            if (this.deviceData.bleInterval <= 30) {
                bleIntervalSlot = 1;
            } else if (this.deviceData.bleInterval <= 60) {
                bleIntervalSlot = 2;
            } else if (this.deviceData.bleInterval <= 120) {
                bleIntervalSlot = 3;
            } else if (this.deviceData.bleInterval <= 300) {
                bleIntervalSlot = 4;
            } else if (this.deviceData.bleInterval <= 900) {
                bleIntervalSlot = 5;
            } else if (this.deviceData.bleInterval <= 1800) {
                bleIntervalSlot = 6;
            } else if (this.deviceData.bleInterval <= 3600) {
                bleIntervalSlot = 7;
            } else {
                bleIntervalSlot = 0;
            }
        } else {
            bleIntervalSlot = 0;
        }

        // For kind 1 devices, the spinner is set on each refresh until a loaded config has been
        // seen once. Every other kind has it set on each refresh, even with fillForm false.
        if (this.deviceData.kind == 1) {

            if (!this.alarmSpinnersSet) {
                binding2.spinnerBleInterval.setSelection(bleIntervalSlot);
            }

            if (this.deviceData.configLoaded) {
                this.alarmSpinnersSet = true;
            }
        } else if (this.deviceData.kind != 1) {
            binding2.spinnerBleInterval.setSelection(bleIntervalSlot);
        }

        // The first refresh after a kind 1 config loads finds the limit fields empty, because they
        // were cleared while it was loading, and forces a full form fill. Once the fields hold
        // text, later refreshes with fillForm false leave the user's edits alone.
        if (this.deviceData.kind == 1 && this.deviceData.configLoaded) {
            EditText textView11 = getSensorEditText(0, 0);

            if (TextUtils.isEmpty(textView11 != null ? textView11.getText() : null)) {
                EditText textView12 = getSensorEditText(0, 1);
                if (TextUtils.isEmpty(textView12 != null ? textView12.getText() : null) && TextUtils.isEmpty(binding2.editTextHumidityMin.getText()) && TextUtils.isEmpty(binding2.editTextHumidityMax.getText())) {
                    fillForm = true;
                }
            }
        }

        // Temperatures and humidities are shown rounded to no decimals; 24.6 appears as 25.
        if (fillForm) {

            for (int i7 = 0; i7 < 4; i7++) {
                TextView textView13 = getSensorEditText(i7, 0);
                if (textView13 != null) {
                    String format3 = String.format(Locale.getDefault(), "%.0f", this.deviceData.minTemp[i7]);
                    textView13.setText(format3);
                }

                TextView textView14 = getSensorEditText(i7, 1);
                if (textView14 != null) {
                    String format4 = String.format(Locale.getDefault(), "%.0f", this.deviceData.maxTemp[i7]);
                    textView14.setText(format4);
                }
            }

            TextView textView15 = binding2.editTextHumidityMin;

            String format5 = String.format(Locale.getDefault(), "%.0f", this.deviceData.minHumidity);
            textView15.setText(format5);
            TextView textView16 = binding2.editTextHumidityMax;

            String format6 = String.format(Locale.getDefault(), "%.0f", this.deviceData.maxHumidity);
            textView16.setText(format6);
            TextView textView17 = binding2.editTextName;
            textView17.setText(Measurement.getDisplayName(this.deviceData.kind, this.deviceData.name));
        }

        // While a kind 1 config is loading, the limit fields are emptied again after any fill
        // above, and the two cards are painted green.
        if (this.deviceData.kind == 1 && !this.deviceData.configLoaded) {

            for (int i8 = 0; i8 < 4; i8++) {
                TextView textView18 = getSensorEditText(i8, 0);
                if (textView18 != null) {
                    textView18.setText("");
                }

                TextView textView19 = getSensorEditText(i8, 1);
                if (textView19 != null) {
                    textView19.setText("");
                }
            }

            binding2.editTextHumidityMin.setText("");
            binding2.editTextHumidityMax.setText("");
            CardView cardTempMin = findViewById(R.id.card_temp_min);
            ((CardView) findViewById(R.id.card_e1)).setCardBackgroundColor(ContextCompat.getColor(this, R.color.green));
            cardTempMin.setCardBackgroundColor(ContextCompat.getColor(this, R.color.green));
        }

        if (fillForm) {
            // The device interval is converted from milliseconds to minutes before the lookup,
            // matching the units of ConfigData.VALUES.
            binding2.spinnerInterval.setSelection(ConfigData.indexOf((this.deviceData.interval / 1000) / 60));
            binding2.spinnerAlarmDelay.setSelection(ConfigData.indexOf(this.deviceData.alarmDelay));
            binding2.spinnerAlarmRepeat.setSelection(ConfigData.indexOf(this.deviceData.alarmRepeat));
            for (int i9 = 0; i9 < 6; i9++) {
                CheckBox c = binding2.layoutChannels.findViewWithTag("" + (i9 + 100));
                // Bits 0 to 5 of channelMask tick the checkboxes tagged "100" to "105". Each
                // setChecked fires onCheckedChanged, which re-runs updateSaveButton and, on
                // "533" devices, updates sensor visibility.
                c.setChecked((this.deviceData.channelMask >> i9 & 1) == 1);
            }
        }

        // The version text starts with the full last-seen time, followed by HTML lines for the C1
        // to C3 timings and the two E percentages. Each timing is passed through Utils.pad with 4,
        // %% prints a literal percent sign, and the last %s receives an empty string.
        TextView versionView = findViewById(R.id.textViewVersion);
        String lastSeen = this.timeFormatLong.format(this.deviceData.timestamp * 1000L);
        Locale locale = Locale.getDefault();
        Object[] objArr = new Object[6];

        objArr[0] = Utils.pad("" + this.deviceData.timeC1, 4);
        objArr[1] = Utils.pad("" + this.deviceData.timeC2, 4);
        objArr[2] = Utils.pad("" + this.deviceData.timeC3, 4);
        objArr[3] = this.deviceData.percentE1;
        objArr[4] = this.deviceData.percentE2;
        objArr[5] = "";

        String timings = String.format(locale, "<br/><b>C1</b>: %sms<br/><b>C2</b>: %sms<br/><b>C3</b>: %sms<br/><b>E</b>: %d%%/%d%%%s", objArr);
        // trim drops the characters at or below ' ' from both ends before the HTML is parsed.
        versionView.setText(HtmlCompat.fromHtml((lastSeen + timings).trim(), HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Does nothing when no progress dialog is open.
     */
    public final void setDialogProgress(int progress) {
        ProgressDialog progressDialog = this.progressDialog;

        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    /**
     * Accepting runs startPickup; cancelling or declining does nothing.
     */
    public final void confirmPickup() {

        MessageDialog.newInstance(new DialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                SensorActivity.startPickupFromDialog(SensorActivity.this);
            }
        }, getString(R.string.aldert_alertRequeststartpickupguidet), getString(R.string.dialog_cancel), getString(R.string.dialog_accept)).show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * The fragment hands back both entries, and changePassword checks them.
     */
    public final void showChangePasswordDialog() {
        SensorActivity activity = this;

        ChangePasswordFragment.newInstance((firstPassword, confirmPassword) -> changePassword(activity, firstPassword, confirmPassword)).show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Accepting runs startDelivery, which reopens the recording without writing an event.
     */
    public final void confirmDelivery() {

        MessageDialog.newInstance(new DialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                SensorActivity.startDeliveryFromDialog(SensorActivity.this);
            }
        }, getString(R.string.aldert_alertRequeststopguide), getString(R.string.dialog_cancel), getString(R.string.dialog_accept)).show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Any exception while building or showing the dialog is dropped, so it does not reach the
     * receiver that called this.
     */
    public final void showSyncError() {

        try {
            MessageDialog.newInstance(null, getString(R.string.aldert_alertNoDeviceDetectedProximity), getString(R.string.dialog_close), null).show(getSupportFragmentManager(), "Dialog");
        } catch (Exception unused) {
        }
    }

    /**
     * Accepting records a new pickup with an empty note at once.
     */
    public final void confirmReset() {

        MessageDialog.newInstance(new DialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                SensorActivity.startPickupWithNoteDefault(SensorActivity.this, null, 1, null);
            }
        }, getString(R.string.aldert_alertRequesStartNewRecord), getString(R.string.dialog_cancel), getString(R.string.dialog_accept)).show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * The fragment hands back one entry, and setPassword checks it.
     */
    public final void showSetPasswordDialog() {
        SensorActivity activity = this;

        PasswordFragment.newInstance(password -> setPassword(activity, password)).show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Address modes 1 and 3 ask for the pickup place in the track dialog. Other modes only
     * confirm, then record the pickup with an empty note.
     */
    public final void startPickupOrConfirm() {
        List addressModes = CollectionsKt.listOf(1, 3);
        Prefs settingManager = this.settingManager;

        if (addressModes.contains(settingManager.addressMode)) {
            showTrackDialog(TrackAction.PICKUP);
            return;
        }

        MessageDialog.newInstance(new DialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                SensorActivity.startPickupWithNoteDefault(SensorActivity.this, null, 1, null);
            }
        }, getString(R.string.aldert_alertRequesStartNoTrackRecord), getString(R.string.dialog_cancel), getString(R.string.dialog_accept)).show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Address modes 2 and 3 ask for the delivery place in the track dialog. Other modes only
     * confirm, then record the delivery with an empty note.
     */
    public final void startDeliveryOrConfirm() {
        List addressModes = CollectionsKt.listOf(2, 3);
        Prefs settingManager = this.settingManager;

        if (addressModes.contains(settingManager.addressMode)) {
            showTrackDialog(TrackAction.DELIVERY);
            return;
        }

        MessageDialog.newInstance(new DialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                SensorActivity.startDeliveryWithNoteDefault(SensorActivity.this, null, 1, null);
            }
        }, getString(R.string.dialog_text_end_record), getString(R.string.dialog_cancel), getString(R.string.dialog_accept)).show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Every edit of a watched field recomputes the save bar, including edits to the date and time
     * labels.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        updateSaveButton();
    }

    public final void showTrackDialog(TrackAction type) {
        TrackDialog.Companion companion = TrackDialog.Companion;
        // The list offered always starts with a blank ADDRESS_NAME item ahead of the observed
        // address list. An empty list from the view model still leaves that one item.
        List items = CollectionsKt.plus((Collection) CollectionsKt.listOf(new AddressItem(0, AddressType.ADDRESS_NAME, "", "")), (Iterable) this.addressList);
        Prefs settingManager = this.settingManager;

        // addressInput 1 sets the dialog's showInputName flag, and any other value clears it.
        boolean showInputName = settingManager.addressInput == 1;
        int messageResId = type == TrackAction.PICKUP ? R.string.aldert_alertRequesStartNoTrackRecord : R.string.dialog_text_end_record;

        final class TrackNameCallback extends Lambda implements Function1 {
            public TrackNameCallback() {
                super(1);
            }

            /**
             * An empty name only shows a toast and records nothing; any other text becomes the
             * note of the pickup or delivery.
             */
            public final void invoke(String name) {
                if (name.length() == 0) {
                    Context baseContext = SensorActivity.this;
                    Toast.makeText(baseContext, baseContext.getString(R.string.enterName), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (type == TrackAction.PICKUP) {
                    SensorActivity.onPickupNoteEntered(SensorActivity.this, name);
                } else {
                    SensorActivity.onDeliveryNoteEntered(SensorActivity.this, name);
                }
            }

            @Override
            public Object invoke(Object obj) {
                invoke((String) obj);
                return Unit.INSTANCE;
            }
        }

        companion.newInstance(items, showInputName, getString(messageResId), new TrackNameCallback()).show(getSupportFragmentManager(), "TrackDialog");
    }

    /**
     * Codes 1 to 4 pick a message, and any other code shows the dialog with an empty message.
     * Exceptions while showing it are dropped.
     */
    public final void showErrorMessage(int code) {
        try {
            String string = "";

            switch (code) {
                case 1:
                    string = getString(R.string.errorUnknown);
                    break;

                case 2:
                    string = getString(R.string.errorNotSupported);
                    break;

                case 3:
                    string = getString(R.string.errorDeviceNotFound);
                    break;

                case 4:
                    string = getString(R.string.skipCorruptedPacketsLabel);
                    break;

                default:
                    break;
            }

            MessageDialog.newInstance(null, string, getString(R.string.dialog_close), null).show(getSupportFragmentManager(), "Dialog");
        } catch (Exception unused) {
        }
    }

    /**
     * Opens a non-cancelable search dialog in progressDialog; the first "progress" broadcast
     * replaces it with the counted bar.
     */
    public final void showProgressDialog() {

        try {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(getString(R.string.progressBarSearch));

            Dialog progressDialog3 = this.progressDialog;

            if (progressDialog3 != null) {
                progressDialog3.setCancelable(false);
            }

            Dialog progressDialog4 = this.progressDialog;

            if (progressDialog4 != null) {
                progressDialog4.show();
            }
        } catch (Exception unused) {
        }
    }

    public final void showMessage(String str) {
        MessageDialog.newInstance(null, str, getString(R.string.dialog_close), null).show(getSupportFragmentManager(), "Dialog");
    }

    public final void showMessageRes(int resId) {
        MessageDialog.newInstance(null, getString(resId), getString(R.string.dialog_close), null).show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * There are three paths. With finishing set, the activity closes with the slide-left
     * transition. With no changes, it sets finishing and calls itself again, so the first path
     * runs. With changes, it asks through confirmExit and stays open. The home button also comes
     * through here.
     */
    @Override
    public void finish() {

        if (this.finishing) {
            super.finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (!updateSaveButton()) {
            this.finishing = true;
            finish();
        } else {
            confirmExit();
        }
    }

    /**
     * Opens a non-cancelable dialog in syncDialog. handleSyncEndStatus closes it when the password
     * broadcast ends or when the activity is destroyed.
     */
    public final void showPasswordProgress() {

        try {
            this.syncDialog = new ProgressDialog(this);
            this.syncDialog.setMessage(getString(R.string.progressBarChangePassword));

            Dialog syncDialog3 = this.syncDialog;

            if (syncDialog3 != null) {
                syncDialog3.setCancelable(false);
            }

            Dialog syncDialog4 = this.syncDialog;

            if (syncDialog4 != null) {
                syncDialog4.show();
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Built on progressDialog, so dismissSyncDialog closes it on "end" or "error".
     */
    public final void showSyncProgress(int max) {

        try {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(getString(R.string.progressBarSynchronization));

            Dialog progressDialog3 = this.progressDialog;

            if (progressDialog3 != null) {
                progressDialog3.setCancelable(false);
            }

            // Limited devices get the spinner style, because no count is shown. Others get a
            // horizontal bar whose maximum is the record count from the broadcast.
            if (Device.isLimited(this.deviceData)) {
                ProgressDialog progressDialog4 = this.progressDialog;

                if (progressDialog4 != null) {
                    progressDialog4.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
            } else {
                ProgressDialog progressDialog5 = this.progressDialog;

                if (progressDialog5 != null) {
                    progressDialog5.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                }
            }

            ProgressDialog progressDialog6 = this.progressDialog;

            if (progressDialog6 != null) {
                progressDialog6.setMax(max);
            }

            Dialog progressDialog7 = this.progressDialog;

            if (progressDialog7 != null) {
                progressDialog7.show();
            }
        } catch (Exception unused) {
        }
    }

    /**
     * When PermissionHelper reports that permissions are required, a permission dialog comes
     * first, and only a grant leads on to the save dialog.
     */
    public final void confirmExit() {

        PermissionHelper permissionHelper = new PermissionHelper(this);

        if (!permissionHelper.isRequired()) {
            exitWithSave();
        } else {
            SensorActivity activity = this;
            PermissionDialog.newInstance(result -> onExitConfirmed(activity, result), permissionHelper.getPermissions()).show(getSupportFragmentManager(), "Dialog");
        }
    }

    /**
     * Declining closes without saving. Accepting validates first and stays open on any failure.
     * After that, an unlocked device gets its result stored and the activity closes, while a
     * locked one only gets the pause-mode message and the activity stays open. Cancelling does
     * nothing.
     */
    public final void exitWithSave() {

        MessageDialog.newInstance(new DialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onNegative() {
                SensorActivity.setFinishing(SensorActivity.this, true);
                SensorActivity.this.finish();
            }

            @Override
            public void onPositive() {

                if (!SensorActivity.canSave(SensorActivity.this)) {
                    return;
                }

                if (!SensorActivity.getDeviceData(SensorActivity.this).locked) {
                    SensorActivity.saveConfigAndFinish(SensorActivity.this);
                    SensorActivity.setFinishing(SensorActivity.this, true);
                    SensorActivity.this.finish();
                    return;
                }

                SensorActivity.showMessageResource(SensorActivity.this, R.string.aldert_alertRequestPauseMode);
            }
        }, getString(R.string.dialog_saveButNotExit), getString(R.string.dialog_cancel), getString(R.string.dialog_accept)).show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Returns the recording controls to the pickup state without writing an event. The next action
     * becomes PICKUP, syncing is turned off on the shared list entry, the service gets
     * "logVersion" and the address lines are redrawn.
     */
    public final void startPickup() {

        this.binding.buttonCancel.setVisibility(View.GONE);

        this.binding.buttonRecording.setVisibility(View.VISIBLE);

        this.binding.buttonRecording.setText(getString(R.string.recording_config_pickup));
        this.binding.buttonRecording.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.recording_pickup)));

        DbRepository dbRepository = getDbRepository();
        dbRepository.setNextAction(this.trackId, this.deviceData.id, TrackAction.PICKUP);
        Iterable list = MainActivity.connectionState != null ? MainActivity.connectionState.measurements() : null;
        Measurement sharedEntry = null;

        if (list != null) {
            for (Object next : list) {
                if (((Measurement) next).id == this.deviceData.id) {
                    sharedEntry = (Measurement) next;
                    break;
                }
            }
        }

        if (sharedEntry != null) {
            sharedEntry.syncAllowed = false;
        }

        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "logVersion");
        startService(intent);
        refreshAddresses();
    }

    /**
     * Records a pickup event with the note and the current time in seconds, and sets the next
     * action to DELIVERY. It also allows syncing on the shared entry and switches the button to
     * its delivery look.
     */
    public final void startPickupWithNote(String note) {

        this.binding.buttonRecordingContinue.setVisibility(View.GONE);

        this.binding.buttonRecordingNew.setVisibility(View.GONE);

        this.binding.buttonCancel.setVisibility(View.VISIBLE);

        this.binding.buttonRecording.setVisibility(View.VISIBLE);

        this.binding.buttonRecording.setText(getString(R.string.recording_config_delivery));
        this.binding.buttonRecording.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.recording_delivery)));

        DbRepository dbRepository = getDbRepository();
        dbRepository.setNextAction(this.trackId, this.deviceData.id, TrackAction.DELIVERY);

        DbRepository dbRepository2 = getDbRepository();
        int deviceId = this.deviceData.id;
        TrackAction action = TrackAction.PICKUP;
        int time = (int) (System.currentTimeMillis() / 1000);

        dbRepository2.addPickup(new TrackEvent(this.trackId, deviceId, action, note, time));
        Iterable list = MainActivity.connectionState != null ? MainActivity.connectionState.measurements() : null;
        Measurement sharedEntry = null;

        if (list != null) {
            for (Object next : list) {
                if (((Measurement) next).id == this.deviceData.id) {
                    sharedEntry = (Measurement) next;
                    break;
                }
            }
        }

        if (sharedEntry != null) {
            sharedEntry.syncAllowed = true;
        }

        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "logVersion");
        startService(intent);
        refreshAddresses();
    }

    public final boolean hasChanges(ConfigData alarmConfig) {

        // For "533" devices, only channels enabled in the device's current mask are compared:
        // temperatures for bits 0 to 3 and E limits for bits 4 and 5. A channel the user has just
        // enabled is not compared here. Mask changes are caught separately in updateSaveButton.
        if (StringsKt.contains(this.deviceData.deviceName, "533", false)) {

            for (int i2 = 0; i2 < 4; i2++) {
                if (isBitSet(this.deviceData.channelMask, i2)) {
                    if (alarmConfig.minTemp[i2] == this.deviceData.minTemp[i2] && alarmConfig.maxTemp[i2] == this.deviceData.maxTemp[i2]) {
                        continue;
                    }

                    return true;
                }
            }

            for (int i3 = 0; i3 < 2; i3++) {
                if (isBitSet(this.deviceData.channelMask, i3 + 4)) {
                    if (alarmConfig.limits[i3] != this.deviceData.limits[i3]) {
                        return true;
                    }
                }
            }

            return false;
        }

        // Other devices compare only channel 0's temperatures and limits[0], using exact float
        // equality. A field holding "24" parses to 24.0 and equals a device value of 24.0.
        if (alarmConfig.limits[0] == this.deviceData.limits[0]
                && alarmConfig.minTemp[0] == this.deviceData.minTemp[0]
                && alarmConfig.maxTemp[0] == this.deviceData.maxTemp[0]) {
            return false;
        }

        return true;
    }

    /**
     * Returns true when no other device of the current track, judged by device id, has this name
     * ignoring case, and false when one has; validateInput refuses the name on false. The database
     * is opened and closed on each call.
     */
    public final boolean isNameTaken(String name) {
        ReportDatabase database = new ReportDatabase(getApplicationContext());
        Iterable devices = database.getTrackDevices(this.trackId);
        database.close();
        Objects.requireNonNull(devices);
        Iterator it = devices.iterator();
        Object found = null;

        while (it.hasNext()) {
            Object next = it.next();
            Device device = (Device) next;

            if (device.deviceId != this.deviceData.id && StringsKt.compareTo(device.name, name, true) == 0) {
                found = next;
                break;
            }
        }

        return found == null;
    }

    /**
     * Records a delivery event with the note and the time in seconds. It then shows New and
     * Continue in place of the main button and turns syncing off on the shared entry.
     */
    public final void startDeliveryWithNote(String note) {

        this.binding.buttonCancel.setVisibility(View.GONE);

        this.binding.buttonRecordingNew.setVisibility(View.VISIBLE);

        this.binding.buttonRecordingContinue.setVisibility(View.VISIBLE);

        this.binding.buttonRecording.setVisibility(View.GONE);

        DbRepository dbRepository = getDbRepository();
        int deviceId = this.deviceData.id;
        TrackAction action = TrackAction.DELIVERY;
        int time = (int) (System.currentTimeMillis() / 1000);

        dbRepository.addDelivery(new TrackEvent(this.trackId, deviceId, action, note, time));
        Iterable list = MainActivity.connectionState != null ? MainActivity.connectionState.measurements() : null;
        Measurement sharedEntry = null;

        if (list != null) {
            for (Object next : list) {
                if (((Measurement) next).id == this.deviceData.id) {
                    sharedEntry = (Measurement) next;
                    break;
                }
            }
        }

        if (sharedEntry != null) {
            sharedEntry.syncAllowed = false;
        }

        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "logVersion");
        startService(intent);
        refreshAddresses();
    }

    /**
     * Reopens recording without writing an event. The next action becomes DELIVERY, the main
     * button takes its delivery look, and syncing is allowed on the shared entry.
     */
    public final void startDelivery() {

        this.binding.buttonCancel.setVisibility(View.VISIBLE);

        this.binding.buttonRecordingNew.setVisibility(View.GONE);

        this.binding.buttonRecordingContinue.setVisibility(View.GONE);

        this.binding.buttonRecording.setVisibility(View.VISIBLE);

        this.binding.buttonRecording.setText(getString(R.string.recording_config_delivery));
        this.binding.buttonRecording.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.recording_delivery)));

        DbRepository dbRepository = getDbRepository();
        dbRepository.setNextAction(this.trackId, this.deviceData.id, TrackAction.DELIVERY);
        Iterable list = MainActivity.connectionState != null ? MainActivity.connectionState.measurements() : null;
        Measurement sharedEntry = null;

        if (list != null) {
            for (Object next : list) {
                if (((Measurement) next).id == this.deviceData.id) {
                    sharedEntry = (Measurement) next;
                    break;
                }
            }
        }

        if (sharedEntry != null) {
            sharedEntry.syncAllowed = true;
        }

        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "logVersion");
        startService(intent);
        refreshAddresses();
    }

    /**
     * Any checkbox change re-evaluates the save bar. On "533" devices, the sensor rows follow the
     * checkboxes immediately, before anything is saved.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        updateSaveButton();

        if (StringsKt.contains(this.deviceData.deviceName, "533", false)) {
            updateSensorVisibility(buildSensorMask());
        }
    }

    /**
     * Kind 0 devices get no menu, so optionsMenuItem stays null for them. For other kinds, the
     * first item is kept, hidden for limited devices and titled according to the locked flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.deviceData.kind == 0) {
            return false;
        }

        getMenuInflater().inflate(R.menu.sensor_menu, menu);
        this.optionsMenuItem = menu.getItem(0);

        if (Device.isLimited(this.deviceData)) {
            MenuItem menuItem = this.optionsMenuItem;

            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }

        if (this.deviceData.locked) {
            MenuItem menuItem3 = this.optionsMenuItem;

            if (menuItem3 != null) {
                menuItem3.setTitle(R.string.alertUnlockMode);
            }
        } else {
            MenuItem menuItem2 = this.optionsMenuItem;

            if (menuItem2 != null) {
                menuItem2.setTitle(R.string.aldert_changePassword);
            }
        }

        return true;
    }

    /**
     * Status 2 closes the password dialog without a message, because only statuses 0 and 1 show
     * one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissSyncDialog();
        handleSyncEndStatus(2);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.archiveReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.passwordReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.refreshReceiver);
    }

    /**
     * Opens the report graph by device name only, with no device id or track.
     */
    public final void onDoorClick(View view2) {
        Intent intent = new Intent(this, GraphActivity.class);

        intent.putExtra("deviceName", this.deviceData.name);
        intent.putExtra("isReport", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Passes the latest track from ReportDatabase, which may be null and is encoded with a
     * nullable serializer, and asks for the humidity view with showHumidity 1.
     */
    public final void onHumidityClick(View view2) {
        Intent intent = new Intent(this, GraphActivity.class);
        ReportDatabase database = new ReportDatabase(getApplicationContext());
        Track track = database.getLastTrack();
        database.close();

        intent.putExtra("deviceId", this.deviceData.id);
        intent.putExtra("track", Json.Default.encodeToString(BuiltinSerializersKt.getNullable(Track.Companion.serializer()), track));
        intent.putExtra("deviceName", this.deviceData.name);
        intent.putExtra("showHumidity", 1);
        intent.putExtra("isReport", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view2, int i, long j) {
        updateSaveButton();
    }

    /**
     * Home goes through finish() and its unsaved-changes check. The password item sets a password
     * on locked devices. On unlocked devices it opens the change dialog, behind a permission
     * dialog when permissions are required.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        if (itemId != R.id.sensor_password) {
            return super.onOptionsItemSelected(item);
        }

        if (this.deviceData.locked) {
            showSetPasswordDialog();
        } else {
            PermissionHelper permissionHelper = new PermissionHelper(this);

            if (!permissionHelper.isRequired()) {
                showChangePasswordDialog();
            } else {
                SensorActivity activity = this;
                PermissionDialog.newInstance(result -> onLocationPermissionResult(activity, result), permissionHelper.getPermissions()).show(getSupportFragmentManager(), "Dialog");
            }
        }

        return true;
    }

    /**
     * Reloads on each resume with fillForm false, so the status is fresh on return from another
     * screen while edits stay.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadDeviceData();
    }

    public final void onTempClick(View view2) {
        Intent intent = new Intent(this, GraphActivity.class);
        ReportDatabase database = new ReportDatabase(getApplicationContext());
        Track track = database.getLastTrack();
        database.close();

        intent.putExtra("deviceId", this.deviceData.id);
        intent.putExtra("track", Json.Default.encodeToString(BuiltinSerializersKt.getNullable(Track.Companion.serializer()), track));
        intent.putExtra("deviceName", this.deviceData.name);
        intent.putExtra("isReport", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * sensorIndex 0 to 3 selects rows T1 to T4, and type 0 or 1 selects the min or max field. For
     * example, (2, 1) gives T3's max, and any other pair gives null.
     */
    public final EditText getSensorEditText(int sensorIndex, int type) {

        if (sensorIndex == 0 && type == 0) {
            return this.binding.sensorT1.editTextMin;
        } else if (sensorIndex == 0 && type == 1) {
            return this.binding.sensorT1.editTextMax;
        } else if (sensorIndex == 1 && type == 0) {
            return this.binding.sensorT2.editTextMin;
        } else if (sensorIndex == 1 && type == 1) {
            return this.binding.sensorT2.editTextMax;
        } else if (sensorIndex == 2 && type == 0) {
            return this.binding.sensorT3.editTextMin;
        } else if (sensorIndex == 2 && type == 1) {
            return this.binding.sensorT3.editTextMax;
        } else if (sensorIndex == 3 && type == 0) {
            return this.binding.sensorT4.editTextMin;
        } else if (sensorIndex != 3 || type != 1) {
            return null;
        }

        return this.binding.sensorT4.editTextMax;
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and returns false. The
     * order is: limit fields filled, humidity fields filled, E fields for type 2, name free in the
     * track, each min not above its max, name not empty, and for kinds other than 1, a name not
     * used by another live device.
     */
    public final boolean validateInput() {

        boolean is533 = StringsKt.contains(this.deviceData.deviceName, "533", false);

        if (is533) {

            for (int i2 = 0; i2 < 4; i2++) {

                if (isBitSet(this.deviceData.channelMask, i2)) {

                    EditText textView = getSensorEditText(i2, 0);
                    if (TextUtils.isEmpty(textView != null ? textView.getText() : null)) {
                        Toast.makeText(this, getString(R.string.mandatoryMinLimit), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    EditText textView2 = getSensorEditText(i2, 1);
                    if (TextUtils.isEmpty(textView2 != null ? textView2.getText() : null)) {
                        Toast.makeText(this, getString(R.string.mandatoryMaxLimit), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
        } else {

            EditText textView3 = getSensorEditText(0, 0);
            if (TextUtils.isEmpty(textView3 != null ? textView3.getText() : null)) {
                Toast.makeText(this, getString(R.string.mandatoryMinLimit), Toast.LENGTH_SHORT).show();
                return false;
            }

            EditText textView4 = getSensorEditText(0, 1);
            if (TextUtils.isEmpty(textView4 != null ? textView4.getText() : null)) {
                Toast.makeText(this, getString(R.string.mandatoryMaxLimit), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Both humidity fields are required for every device type, and they are checked after the
        // temperatures.
        if (TextUtils.isEmpty(this.binding.editTextHumidityMin.getText())) {
            Toast.makeText(this, getString(R.string.mandatoryMinTemperature), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(this.binding.editTextHumidityMax.getText())) {
            Toast.makeText(this, getString(R.string.mandatoryMaxTemperature), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (this.deviceData.type == 2) {

            // On "533" devices, E1 and E2 are required only when their channel bit
            // (4 or 5) is set in the device's current mask. Other type 2 devices require E1 only.
            if (is533) {

                if (isBitSet(this.deviceData.channelMask, 4)) {
                    if (TextUtils.isEmpty(this.binding.editTextE1.getText())) {
                        Toast.makeText(this, getString(R.string.mandatoryELimit), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }

                if (isBitSet(this.deviceData.channelMask, 5)) {
                    if (TextUtils.isEmpty(this.binding.editTextE2.getText())) {
                        Toast.makeText(this, getString(R.string.mandatoryELimit), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            } else {
                if (TextUtils.isEmpty(this.binding.editTextE1.getText())) {
                    Toast.makeText(this, getString(R.string.mandatoryELimit), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        if (!isNameTaken(Utils.getText(this.binding.editTextName))) {
            Toast.makeText(this, getString(R.string.nameAssignedTrack), Toast.LENGTH_SHORT).show();
            return false;
        }

        // This ConfigData is filled only for the range check below and is not stored.
        ConfigData alarmConfig = new ConfigData();
        alarmConfig.deviceId = this.deviceData.id;
        alarmConfig.bleInterval = getIntervalSeconds();

        for (int i3 = 0; i3 < 4; i3++) {
            EditText textView5 = getSensorEditText(i3, 0);

            if (textView5 != null) {
                // An unparsable temperature, for example a lone "-", leaves the ConfigData
                // default in place instead of failing here. The range check below then compares
                // against that default.
                try {
                    alarmConfig.minTemp[i3] = Float.parseFloat(textView5.getText().toString());
                } catch (NumberFormatException unused) {
                }
            }

            EditText textView6 = getSensorEditText(i3, 1);

            if (textView6 != null) {
                try {
                    alarmConfig.maxTemp[i3] = Float.parseFloat(textView6.getText().toString());
                } catch (NumberFormatException unused2) {
                }
            }
        }

        // As for the temperatures, an unparsable humidity or E limit (a lone "-", or an E field
        // left empty because its channel is off) keeps the ConfigData default.
        if (this.deviceData.type == 1) {
            try {
                alarmConfig.minHumidity = Integer.parseInt(this.binding.editTextHumidityMin.getText().toString());
            } catch (NumberFormatException unused) {
            }
            try {
                alarmConfig.maxHumidity = Integer.parseInt(this.binding.editTextHumidityMax.getText().toString());
            } catch (NumberFormatException unused) {
            }
        }

        if (this.deviceData.type == 2) {
            int[] iArr = alarmConfig.limits;
            try {
                iArr[0] = Integer.parseInt(this.binding.editTextE1.getText().toString());
            } catch (NumberFormatException unused) {
            }
            int[] iArr2 = alarmConfig.limits;
            try {
                iArr2[1] = Integer.parseInt(this.binding.editTextE2.getText().toString());
            } catch (NumberFormatException unused) {
            }
        }

        for (int i5 = 0; i5 < 4; i5++) {
            // Humidity is checked inside the loop, so a failure on it shows the same range toast.
            // For example, a min of 30 and a max of 20 on T2 fail here.
            if (alarmConfig.minTemp[i5] > alarmConfig.maxTemp[i5] || alarmConfig.minHumidity > alarmConfig.maxHumidity) {
                Toast.makeText(this, getString(R.string.validation_numerical_range), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (TextUtils.isEmpty(this.binding.editTextName.getText())) {
            Toast.makeText(this, getString(R.string.nameNotEmpty), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Kinds other than 1 also compare the untrimmed field text, case-sensitively, with the
        // names of the other devices in the shared list.
        if (this.deviceData.kind != 1) {
            Iterable list = MainActivity.connectionState != null ? MainActivity.connectionState.measurements() : null;

            if (list != null) {
                for (Measurement other : (Iterable<Measurement>) list) {
                    if (other.id != this.deviceData.id) {
                        String otherName = other.name;

                        if (TextUtils.equals(otherName, this.binding.editTextName.getText())) {
                            Toast.makeText(this, getString(R.string.nameExisting), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public final DbRepository getDbRepository() {
        return this.dbRepository;
    }

    /**
     * The checkbox tagged 100 plus i sets bit i. For example, with "100" and "102" ticked the mask
     * is 5, which is returned as 197.
     */
    public final int buildSensorMask() {
        int mask = 0;

        for (int i = 0; i < 6; i++) {
            CheckBox c = this.binding.layoutChannels.findViewWithTag("" + (100 + i));
            mask |= (c.isChecked() ? 1 : 0) << i;
        }

        // bits 6 and 7 are always set
        return mask | 192;
    }

    public final PrefManager getPrefManager() {
        return this.prefManager;
    }

    public final void setDbRepository(DbRepository repository) {
        this.dbRepository = repository;
    }

    public final void setPrefManager(PrefManager manager) {
        this.prefManager = manager;
    }

    /**
     * The inverse of the slot table in refreshUi. Slot 2, and any unexpected position such as -1
     * when nothing is selected, give 60.
     */
    public final int getIntervalSeconds() {
        switch (this.binding.spinnerBleInterval.getSelectedItemPosition()) {
            case 0:
                return 10;
            case 1:
                return 30;
            case 3:
                return 120;
            case 4:
                return 300;
            case 5:
                return 900;
            case 6:
                return 1800;
            case 7:
                return 3600;
            default:
                return 60;
        }
    }

    /**
     * Status 0 shows the success message and status 1 the error message; any other status only
     * closes the dialog. Exceptions are dropped.
     */
    public final void handleSyncEndStatus(int status) {

        try {
            String message;
            Dialog dialog = this.syncDialog;

            if (dialog != null) {
                dialog.dismiss();
            }

            this.syncDialog = null;

            if (status == 0) {
                message = getString(R.string.passwordSuccess);
                showMessage(message);
            } else if (status == 1) {
                message = getString(R.string.passwordError);
                showMessage(message);
            }

        } catch (Exception unused) {
        }
    }

    /**
     * Closes progressDialog, the search or sync dialog, not the password dialog held in
     * syncDialog.
     */
    public final void dismissSyncDialog() {

        try {
            Dialog dialog = this.progressDialog;

            if (dialog != null) {
                dialog.dismiss();
            }

            this.progressDialog = null;
        } catch (Exception unused) {
        }
    }

    /**
     * For example, with mask 197 and bit 2, 197 shifted right by 2 is 49, which is odd, so the bit
     * is set.
     */
    public final boolean isBitSet(int mask, int bit) {
        return ((mask >> bit) & 1) == 1;
    }

    /**
     * Builds a ConfigData from the form and compares it with deviceData field by field. The save
     * bar is shown exactly when something differs, and the result lets finish() decide whether to
     * ask. Each sensor's min and max share one try, so an unparsable min also leaves that sensor's
     * max unread.
     */
    public final boolean updateSaveButton() {
        ConfigData alarmConfig = new ConfigData();
        alarmConfig.deviceId = this.deviceData.id;
        for (int i = 0; i < 4; i++) {
            try {
                float[] fArr = alarmConfig.minTemp;
                EditText textView = getSensorEditText(i, 0);
                fArr[i] = Float.parseFloat(String.valueOf(textView != null ? textView.getText() : null));
                float[] fArr2 = alarmConfig.maxTemp;
                EditText textView2 = getSensorEditText(i, 1);
                fArr2[i] = Float.parseFloat(String.valueOf(textView2 != null ? textView2.getText() : null));
            } catch (Exception unused) {
            }
        }
        // Humidity is read only for type 1 and E limits only for type 2; each pair shares one try,
        // so an unparsable first value leaves the second unread.
        if (this.deviceData.type == 1) {
            try {
                alarmConfig.minHumidity = Integer.parseInt(this.binding.editTextHumidityMin.getText().toString());
                alarmConfig.maxHumidity = Integer.parseInt(this.binding.editTextHumidityMax.getText().toString());
            } catch (Exception unused2) {
            }
        }
        if (this.deviceData.type == 2) {
            try {
                int[] iArr = alarmConfig.limits;
                iArr[0] = Integer.parseInt(this.binding.editTextE1.getText().toString());
                int[] iArr2 = alarmConfig.limits;
                iArr2[1] = Integer.parseInt(this.binding.editTextE2.getText().toString());
            } catch (Exception unused3) {
            }
        }
        if (this.deviceData.kind == 1 && !this.deviceData.configLoaded) {
            // missing fields fall back to the values reported by the device
            EditText textView3 = getSensorEditText(0, 0);
            if (TextUtils.isEmpty(textView3 != null ? textView3.getText() : null)) {
                alarmConfig.minTemp[0] = this.deviceData.minTemp[0];
            }
            EditText textView4 = getSensorEditText(0, 1);
            if (TextUtils.isEmpty(textView4 != null ? textView4.getText() : null)) {
                alarmConfig.maxTemp[0] = this.deviceData.maxTemp[0];
            }
            if (TextUtils.isEmpty(this.binding.editTextHumidityMin.getText())) {
                alarmConfig.minHumidity = (int) this.deviceData.minHumidity;
            }
            if (TextUtils.isEmpty(this.binding.editTextHumidityMax.getText())) {
                alarmConfig.maxHumidity = (int) this.deviceData.maxHumidity;
            }
            // While the config is loading, the device's own BLE interval is used, so the spinner
            // does not count as a change.
            alarmConfig.bleInterval = this.deviceData.bleInterval;
        } else if (this.deviceData.kind == 1) {
            alarmConfig.bleInterval = getIntervalSeconds();
        }
        alarmConfig.name = StringsKt.trim(String.valueOf(this.binding.editTextName.getText())).toString();
        if (this.deviceData.kind == 1) {
            alarmConfig.name = Utils.normalize(alarmConfig.name, true, false);
        }
        // Spinner positions are kept as indexes and translated through ConfigData.VALUES in the
        // comparisons below.
        alarmConfig.intervalIndex = this.binding.spinnerInterval.getSelectedItemPosition();
        alarmConfig.alarmDelayIndex = this.binding.spinnerAlarmDelay.getSelectedItemPosition();
        alarmConfig.alarmRepeatIndex = this.binding.spinnerAlarmRepeat.getSelectedItemPosition();
        alarmConfig.channelMask = buildSensorMask();
        boolean limitsChanged = hasChanges(alarmConfig);
        // The int humidity from the form is widened to compare with the device's value; a field
        // holding "45" equals a device value of 45.0.
        boolean minHumidityChanged = alarmConfig.minHumidity != this.deviceData.minHumidity;
        boolean maxHumidityChanged = alarmConfig.maxHumidity != this.deviceData.maxHumidity;
        // Which settings count depends on kind. The BLE interval counts only for kind 1. Alarm
        // repeat, alarm delay and interval count only for kind 0, with the interval converted from
        // milliseconds to minutes, so 600000 compares as 10.
        boolean bleIntervalChanged = this.deviceData.kind == 1 && alarmConfig.bleInterval != this.deviceData.bleInterval;
        boolean alarmRepeatChanged = this.deviceData.kind == 0 && ConfigData.VALUES[alarmConfig.alarmRepeatIndex] != this.deviceData.alarmRepeat;
        boolean alarmDelayChanged = this.deviceData.kind == 0 && ConfigData.VALUES[alarmConfig.alarmDelayIndex] != this.deviceData.alarmDelay;
        boolean intervalChanged = this.deviceData.kind == 0 && ConfigData.VALUES[alarmConfig.intervalIndex] != (this.deviceData.interval / 1000) / 60;
        // The device mask is cut to its low 8 bits before being compared with the form mask, which
        // always carries bits 6 and 7. For example, a device mask of 197 with "100" and "102"
        // ticked is unchanged, while a device mask of 5 counts as changed.
        boolean channelsChanged = StringsKt.contains(this.deviceData.deviceName, "533", false) && alarmConfig.channelMask != (this.deviceData.channelMask & 255);
        String displayName = Measurement.getDisplayName(this.deviceData.kind, this.deviceData.name);
        // The name is compared with the display name, the same text a full fill puts in the field.
        boolean nameChanged = !TextUtils.equals(alarmConfig.name, displayName);
        boolean changed = limitsChanged || minHumidityChanged || maxHumidityChanged || bleIntervalChanged || alarmRepeatChanged || alarmDelayChanged || intervalChanged || channelsChanged || nameChanged;
        this.binding.linearSave.setVisibility(changed ? View.VISIBLE : View.GONE);
        return changed;
    }

    /**
     * Recording mode 1 shows the pickup time. Address mode 1 shows the pickup address, 2 the
     * delivery address and 3 both. A missing event or address shows "-", and other modes show no
     * address lines.
     */
    public final void refreshAddresses() {
        if (this.settingManager.recordingMode == 1) {
            this.binding.textViewStart.setVisibility(View.VISIBLE);

            this.binding.textViewStart2.setVisibility(View.VISIBLE);
            DbRepository dbRepository = getDbRepository();

            TrackEvent pickupEvent = dbRepository.getEvent(this.trackId, this.deviceData.id, TrackAction.PICKUP);

            this.binding.textViewStart2.setText(pickupEvent != null ? this.timeFormatLong.format(new Date(pickupEvent.getTimestamp() * 1000L)) : "-");
        }

        ActivitySensorBinding binding5 = this.binding;

        Prefs settingManager2 = this.settingManager;

        switch (settingManager2.addressMode) {
            case 1:
                binding5.textViewAddressStart.setVisibility(View.VISIBLE);
                binding5.textViewAddressStart2.setVisibility(View.VISIBLE);
                binding5.textViewAddressStart.setText(getString(R.string.startTrackRecord));
                TextView textView5 = binding5.textViewAddressStart2;
                DbRepository dbRepository2 = getDbRepository();
                TrackEvent event2 = dbRepository2.getEvent(this.trackId, this.deviceData.id, TrackAction.PICKUP);
                String pickupAddress = event2 != null ? event2.getAddress() : null;
                if (pickupAddress == null) {
                    pickupAddress = "-";
                }
                textView5.setText(pickupAddress);
                return;
            case 2:
                binding5.textViewAddressStop.setVisibility(View.VISIBLE);
                binding5.textViewAddressStop2.setVisibility(View.VISIBLE);
                binding5.textViewAddressStop.setText(getString(R.string.endTrackRecord));
                TextView textView8 = binding5.textViewAddressStop2;
                DbRepository dbRepository3 = getDbRepository();
                TrackEvent event3 = dbRepository3.getEvent(this.trackId, this.deviceData.id, TrackAction.DELIVERY);
                String deliveryAddress = event3 != null ? event3.getAddress() : null;
                if (deliveryAddress == null) {
                    deliveryAddress = "-";
                }
                textView8.setText(deliveryAddress);
                return;
            case 3:
                binding5.textViewAddressStart.setVisibility(View.VISIBLE);
                binding5.textViewAddressStart2.setVisibility(View.VISIBLE);
                binding5.textViewAddressStart.setText(getString(R.string.startTrackRecord));
                TextView textView11 = binding5.textViewAddressStart2;
                DbRepository dbRepository4 = getDbRepository();
                TrackEvent event4 = dbRepository4.getEvent(this.trackId, this.deviceData.id, TrackAction.PICKUP);
                String startAddress = event4 != null ? event4.getAddress() : null;
                if (startAddress == null) {
                    startAddress = "-";
                }
                textView11.setText(startAddress);
                binding5.textViewAddressStop.setVisibility(View.VISIBLE);
                binding5.textViewAddressStop2.setVisibility(View.VISIBLE);
                binding5.textViewAddressStop.setText(getString(R.string.endTrackRecord));
                TextView textView14 = binding5.textViewAddressStop2;
                DbRepository dbRepository5 = getDbRepository();
                TrackEvent event5 = dbRepository5.getEvent(this.trackId, this.deviceData.id, TrackAction.DELIVERY);
                String stopAddress = event5 != null ? event5.getAddress() : null;
                textView14.setText(stopAddress != null ? stopAddress : "-");
                return;
            default:
                return;
        }
    }

    /**
     * Only afterTextChanged acts; this callback and onTextChanged are left empty.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Refuses any edit that would leave the field's numeric value outside min to max. It runs on
     * every keystroke, so partial input must already be in range.
     */
    public static final class RangeInputFilter implements InputFilter {

        public static final Companion Companion = new Companion(null);

        public final double min;

        public final double max;

        public RangeInputFilter(Integer num, Integer num2) {
            this.min = num != null ? num.intValue() : Double.MIN_VALUE;
            this.max = num2 != null ? num2.intValue() : Double.MAX_VALUE;
        }

        /**
         * True when the value lies between the two bounds, in either order. For example, (-40,
         * 125, 130) is false and (125, -40, 100) is true.
         */
        public final boolean isInRange(double d, double d2, double d3) {
            return d2 > d ? d <= d3 && d3 <= d2 : d2 <= d3 && d3 <= d;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence result = "";

            try {
                String str = source.subSequence(start, end).toString();
                CharSequence charSequenceSubSequence = dest.subSequence(0, dstart);
                CharSequence charSequenceSubSequence2 = dest.subSequence(dend, dest.length());
                String str2 = charSequenceSubSequence + str + charSequenceSubSequence2;

                // An inserted "-" on its own is accepted without a range check, so a negative
                // number can be started.
                if (str.compareTo("-") == 0) {
                    return "-";
                }

                // rejects leading zeros
                if (new Regex("0\\d+.*").matches(str2)) {

                    // A match such as "05" is refused: an insertion gets the empty string and a
                    // deletion gets its span back. "0" and "0.5" do not match and go on to the
                    // range check.
                    if (TextUtils.isEmpty(source)) {
                        result = dest.subSequence(dstart, dend);
                    }

                    return result;
                }

                double d = Double.parseDouble(str2);

                // For example, in the 0 to 100 range, adding "0" to "100" gives 1000, which is
                // refused.
                if (!isInRange(this.min, this.max, d)) {

                    if (TextUtils.isEmpty(source)) {
                        result = dest.subSequence(dstart, dend);
                    }
                } else {
                    result = null;
                }
            } catch (NumberFormatException unused) {
            }

            return result;
        }

        public static final class Companion {
            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            public Companion() {
            }
        }
    }
}
