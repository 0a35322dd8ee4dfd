/*
 * Hosts the app's preference screen and offers static getters that read the same default shared
 * preferences from anywhere with a Context. The connection type picks which of the Bluetooth and
 * Wi-Fi categories is enabled, and choosing Bluetooth turns the adapter on if it is off. Unit list
 * preferences store the index of an enum constant as a string, which the unit getters turn back
 * into that constant. A receiver registered in onCreate and unregistered in onDestroy re-wires the
 * Bluetooth device preference when the adapter turns on. The auto-profile screen is opened with
 * request code 1, and onActivityResult refreshes the profile summary when it returns.
 */
package com.obmeren.obd.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.elm.scan.obd.arny.R;
import com.obmeren.obd.core.utils.LogFileHelper;
import com.obmeren.obd.core.utils.units.DisplayUnit;
import com.obmeren.obd.core.utils.units.DistanceUnit;
import com.obmeren.obd.core.utils.units.SpeedUnit;
import com.obmeren.obd.core.utils.units.TemperatureUnit;
import com.obmeren.obd.model.profile.ConnectionProfileSummary;
import com.obmeren.obd.prefs.AppSettings;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Gets only adapter state changes, because the filter it is registered with in onCreate names
     * that one action.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra reads as ERROR, which matches no case. Only STATE_ON
                    // re-wires the device preference; turning-on, turning-off and off states are
                    // ignored.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            setupBluetoothPreference();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Returns an empty string when no device has been stored yet; setBluetoothDevice writes the
     * same key.
     */
    public static String getBluetoothDevice(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("bluetooth_list_preference", "");
    }

    public static String getConnectionType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "bluetooth", the same literal that updateCategories and
        // updateBluetoothAdapter compare against.
        return prefs.getString("connection_type_pref", "bluetooth");
    }

    public static DistanceUnit getDistanceUnit(Context context) {
        // The stored value is used as an index into the enum constants: "1" gives the second
        // constant, and an unset key gives the first. The stored value must be a valid index.
        return DistanceUnit.values()[getIntPreference(context, "pref_unit_distance")];
    }

    public static SpeedUnit getSpeedUnit(Context context) {
        return SpeedUnit.values()[getIntPreference(context, "pref_unit_speed")];
    }

    public static TemperatureUnit getTemperatureUnit(Context context) {
        return TemperatureUnit.values()[getIntPreference(context, "pref_unit_temperature")];
    }

    /**
     * List preferences save their values as strings, so the value is parsed here. An absent key
     * gives "0" and so 0. Text that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    private static int getIntPreference(Context context, String preferenceKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefValue = prefs.getString(preferenceKey, "0");
        return Integer.valueOf(prefValue);
    }

    public static String getWifiIp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The address and the port below are kept as text, with defaults given as strings; the
        // port is only checked to be numeric when it is edited on this screen.
        return prefs.getString("pref_wifi_ip", "192.168.0.10");
    }

    public static String getWifiPort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("pref_wifi_port", "35000");
    }

    /**
     * Called from onCreate and again from the receiver when Bluetooth turns on; each call replaces
     * the click listener on the same preference.
     */
    private void setupBluetoothPreference(){
        // set up select bluetooth dialog
        Preference pref = getPreferenceScreen().findPreference("bluetooth_list_preference");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, BluetoothConnectionActivity.class);
                startActivity(intent);

                // Returning false tells the framework the click was not consumed, so the
                // preference's own click handling still runs after the device screen is started.
                return false;
            }
        });
    }

    public static boolean isEmulatorModeEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("enable_emulator_mode_preference", false);
    }

    public static boolean isCmdLogEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so command logging stays on until the user turns it off;
        // SplashActivity applies this value to LogFileHelper at startup.
        return prefs.getBoolean("pref_cmd_log", true);
    }

    private void updateBluetoothAdapter(String connectionType) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // This only ever turns the adapter on. Switching to another connection type leaves
        // Bluetooth as it is.
        // A device without Bluetooth has no default adapter.
        if (connectionType.equals("bluetooth") && btAdapter != null && !btAdapter.isEnabled())
            btAdapter.enable();
    }

    /**
     * On N and later, the default preferences file is opened by name in private mode; earlier
     * versions use getDefaultSharedPreferences. Both paths write the key that getBluetoothDevice
     * reads, and apply() writes it asynchronously.
     */
    public static void setBluetoothDevice(Context context, String identifier){
        SharedPreferences prefs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            prefs = context.getSharedPreferences(
                    PreferenceManager.getDefaultSharedPreferencesName(context),
                    Context.MODE_PRIVATE);
        else
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs.edit().putString("bluetooth_list_preference", identifier).apply();
    }

    private void updateCategories(String connectionType, PreferenceCategory catBluetooth, PreferenceCategory catWifi) {
        // Both categories are disabled first, so any type other than "bluetooth" or "wifi" leaves
        // both disabled.
        catBluetooth.setEnabled(false);
        catWifi.setEnabled(false);

        if (connectionType.equals("bluetooth")) {
            catBluetooth.setEnabled(true);
        } else if (connectionType.equals("wifi")) {
            catWifi.setEnabled(true);
        }
    }

    /**
     * Entries are the enum display names, and entry values are their indices as strings. For three
     * constants the values are "0", "1" and "2", which is the form the static unit getters expect.
     */
    private <T extends DisplayUnit> void bindUnitPreference(final Class<T> enumType, final ListPreference preference) {
        String[] entries = new String[enumType.getEnumConstants().length];
        String[] entryValues = new String[enumType.getEnumConstants().length];
        for (int i = 0; i < enumType.getEnumConstants().length; i++) {
            entries[i] = enumType.getEnumConstants()[i].getDisplayName(getApplicationContext());
            entryValues[i] = String.valueOf(i);
        }

        preference.setEntries(entries);
        preference.setEntryValues(entryValues);
        // Selects the stored index so the dialog opens on the current choice. The summary is then
        // taken from that selected entry.
        preference.setValueIndex(
                getIntPreference(getApplicationContext(), preference.getKey()));
        preference.setSummary(preference.getEntry());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is one of the index strings built above, so it maps back to the same
                // constant; for example "2" shows the third constant's name. Returning true lets
                // the value be saved.
                int selectedIndex = Integer.valueOf(newValue.toString());
                preference.setSummary(enumType.getEnumConstants()[selectedIndex]
                        .getDisplayName(getApplicationContext()));
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the startActivityForResult call for the auto-profile screen. The
        // summary is rebuilt from app settings whatever the result code is.
        if (requestCode == 1) {
            getPreferenceScreen().findPreference("connection_profile_pref")
                    .setSummary(new ConnectionProfileSummary(AppSettings.getInstance(SettingsActivity.this).getAutoProfileName(), AppSettings.getInstance(SettingsActivity.this).getAutoProfileDetails()).getSummary());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded in app settings; SplashActivity clears this flag again when its ads step runs.
        AppSettings.getInstance(getApplicationContext()).setSettingsOpened(true);
        // Preferences must be inflated from XML before any findPreference call below, or those
        // lookups find nothing.
        addPreferencesFromResource(R.xml.preferences);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(connectionReceiver, filter);
        // get preference instances
        final PreferenceCategory catWifi = (PreferenceCategory) findPreference("pref_category_wifi");
        final PreferenceCategory catBluetooth = (PreferenceCategory) findPreference("pref_category_bluetooth");
        final ListPreference connectionPref = (ListPreference) findPreference("connection_type_pref");

        // set initial value for connection preference
        connectionPref.setValue(getConnectionType(this));
        // Read once here and passed to both helpers, so the categories and the adapter follow the
        // same value.
        String connectionType = getConnectionType(this);

        // enable/disable preference categories based on connection type
        updateCategories(connectionType, catBluetooth, catWifi);

        // Opening the screen while Bluetooth is the chosen type turns the adapter on if it is off.
        updateBluetoothAdapter(connectionType);

        // hook change listener to preference
        connectionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener runs before the new value is saved, so the new type comes from
                // newValue and not from preferences.
                String newType = newValue.toString();

                // update categories enabled status
                updateCategories(newType, catBluetooth, catWifi);

                updateBluetoothAdapter(newType);

                return true;
            }
        });

        Preference autoProfilePref = getPreferenceScreen().findPreference("connection_profile_pref");
        autoProfilePref.setSummary(new ConnectionProfileSummary(AppSettings.getInstance(SettingsActivity.this).getAutoProfileName(), AppSettings.getInstance(SettingsActivity.this).getAutoProfileDetails()).getSummary());

        autoProfilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent intent = new Intent(SettingsActivity.this, AutoProfileActivity.class);
                startActivityForResult(intent, 1);
                return false;
            }
        });

        EditTextPreference wifiIpPreference = (EditTextPreference) findPreference("pref_wifi_ip");
        // The field text and the summary both start from the stored value, or the default address
        // if none is stored.
        wifiIpPreference.setText(getWifiIp(this));
        wifiIpPreference.setSummary(getWifiIp(this));
        wifiIpPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // update summary and save value
                preference.setSummary(newValue.toString());
                return true;
            }
        });

        EditTextPreference wifiPortPreference = (EditTextPreference) findPreference("pref_wifi_port");
        wifiPortPreference.setText(getWifiPort(this));
        wifiPortPreference.setSummary(getWifiPort(this));
        wifiPortPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // do some validation
                try {
                    // convert string to number
                    String port = newValue.toString();
                    // The result is discarded; parsing only checks that the text is an integer.
                    // "35000" is accepted, while "abc" shows a toast and returns false, which
                    // keeps the old value.
                    Integer.parseInt(port);
                    // update summary and save changes
                    preference.setSummary(port);
                    return true;
                } catch (NumberFormatException e) {
                    Toast.makeText(SettingsActivity.this,
                            getString(R.string.no_valid_port_value), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });

        // Wires the device preference now; the receiver repeats this each time the adapter turns
        // on.
        setupBluetoothPreference();

        // Each unit list is bound to its own enum; the preference keys match those read by the
        // static unit getters.
        bindUnitPreference(TemperatureUnit.class, (ListPreference) getPreferenceScreen()
                .findPreference("pref_unit_temperature"));
        bindUnitPreference(DistanceUnit.class, (ListPreference) getPreferenceScreen()
                .findPreference("pref_unit_distance"));
        bindUnitPreference(SpeedUnit.class, (ListPreference) getPreferenceScreen()
                .findPreference("pref_unit_speed"));

        Preference prefDeleteLogFile = getPreferenceScreen().findPreference("pref_delete_log_file");
        prefDeleteLogFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A successful delete shows a long confirmation; a failed one shows a short
                // general error.
                Toast toast = LogFileHelper.deleteLogFile(getApplicationContext())
                        ? Toast.makeText(getApplicationContext(), R.string.pref_delete_cmnd_log_file_toast_msg, Toast.LENGTH_LONG)
                        : Toast.makeText(getApplicationContext(), R.string.txt_general_error_message, Toast.LENGTH_SHORT);
                toast.show();
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so the receiver is not left registered after
        // the activity is gone.
        unregisterReceiver(connectionReceiver);
    }
}
