/*
 * Builds the app's preference screen from an XML resource and wires its items. The connection type
 * choice enables either the Bluetooth or the Wi-Fi category, the Wi-Fi fields copy their values
 * into their summaries, the unit lists are filled from unit enums, and clicks open profile
 * selection, open Bluetooth device selection or delete the command log. Static getters read the
 * same keys from the default SharedPreferences, so other code can get the saved settings without
 * this activity. A receiver registered in onCreate and unregistered in onDestroy re-runs the
 * Bluetooth list setup when the adapter turns on.
 */
package com.obmeren.obd.ui.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

import com.obmeren.obd.R;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.model.profile.AutoProfile;
import com.obmeren.obd.obdcommands.utils.CmdLogger;
import com.obmeren.obd.obdcommands.utils.units.Distance;
import com.obmeren.obd.obdcommands.utils.units.Speed;
import com.obmeren.obd.obdcommands.utils.units.Temperature;
import com.obmeren.obd.obdcommands.utils.units.Unit;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Each key is used both by findPreference in onCreate and by the static getters below, so a
     * value saved through the screen is the one the getters return.
     */
    public static final String CONNECTION_LIST_KEY = "connection_type_pref";
    public static final String BLUETOOTH_LIST_KEY = "bluetooth_list_preference";
    public static final String ENABLE_EMULATOR_MODE_KEY = "enable_emulator_mode_preference";
    public static final String CONNECTION_TYPE_BLUETOOTH = "bluetooth";
    public static final String CONNECTION_TYPE_WIFI = "wifi";
    public static final String PREF_CATEGORY_BLUETOOTH_KEY = "pref_category_bluetooth";
    public static final String PREF_CATEGORY_WIFI_KEY = "pref_category_wifi";
    public static final String PREF_WIFI_IP_KEY = "pref_wifi_ip";
    public static final String PREF_WIFI_PORT_KEY = "pref_wifi_port";
    public static final String PREF_CONNECTION_PROFILE_KEY = "connection_profile_pref";
    public static final String PREF_UNIT_DISTANCE = "pref_unit_distance";
    public static final String PREF_UNIT_SPEED = "pref_unit_speed";
    public static final String PREF_UNIT_TEMPERATURE = "pref_unit_temperature";
    /**
     * Used by getWifiIp and getWifiPort when nothing is stored yet; the port is kept as a string
     * because EditTextPreference stores text.
     */
    public static final String DEFAULT_WIFI_IP = "192.168.0.10";
    public static final String DEFAULT_WIFI_PORT = "35000";
    public static final String IS_WRITE_COMMAND_LOG_KEY = "pref_cmd_log";
    public static final String DELETE_COMMAND_LOG_KEY = "pref_delete_log_file";

    /**
     * Acts only on ACTION_STATE_CHANGED whose EXTRA_STATE is STATE_ON. A missing extra falls back
     * to ERROR, which matches no case, so nothing happens.
     */
    private final BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            initBtDeviceListPreference();
                            break;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call, since these return null for preferences not yet
        // inflated and the casts and calls below would then throw.
        addPreferencesFromResource(R.xml.preferences);
        // The RECEIVER_NOT_EXPORTED flag exists only from API 33, so older versions use the
        // two-argument overload. Registration is on the application context, so onDestroy must
        // unregister through that same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplication().registerReceiver(mBluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplication().registerReceiver(mBluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        final PreferenceCategory wifiCategory = (PreferenceCategory) findPreference(PREF_CATEGORY_WIFI_KEY);
        final PreferenceCategory bluetoothCategory = (PreferenceCategory) findPreference(PREF_CATEGORY_BLUETOOTH_KEY);

        final ListPreference listPreference = (ListPreference) findPreference(CONNECTION_LIST_KEY);
        // Syncs the list with the stored type, which defaults to Bluetooth when unset.
        listPreference.setValue(getConnectionType(this));

        setConnectionCategoryEnabled(getConnectionType(this), bluetoothCategory, wifiCategory);

        // Runs before the new value is saved; returning true lets it be stored, and the categories
        // follow the new choice at once.
        listPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String selectedValue = newValue.toString();

                        setConnectionCategoryEnabled(selectedValue, bluetoothCategory, wifiCategory);
                        return true;
                    }
                });

        // Show the current profile as summary and open the profile selection on click
        Preference profilePreference = getPreferenceScreen().findPreference(PREF_CONNECTION_PROFILE_KEY);
        // The summary is rebuilt from the brand and profile held by Settings; onActivityResult
        // repeats this after the profile screen returns.
        profilePreference.setSummary(new AutoProfile(Settings.getInstance(this).getBrand(), Settings.getInstance(this).getProfile()).getEnhancedProfileForBrandName());
        profilePreference.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(SettingsActivity.this, AutoProfileActivity.class);
                        // Request code 1 is what onActivityResult matches to refresh the profile
                        // summary.
                        startActivityForResult(intent, 1);
                        return false;
                    }
                }
        );

        final EditTextPreference wifiIpPreference = (EditTextPreference) findPreference(PREF_WIFI_IP_KEY);
        // Text and summary both start from the stored value, or from the default on first run.
        wifiIpPreference.setText(getWifiIp(this));
        wifiIpPreference.setSummary(getWifiIp(this));
        wifiIpPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                return true;
            }
        });

        final EditTextPreference wifiPortPreference = (EditTextPreference) findPreference(PREF_WIFI_PORT_KEY);
        wifiPortPreference.setText(getWifiPort(this));
        wifiPortPreference.setSummary(getWifiPort(this));

        wifiPortPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only checks that the text parses as a Java int: "35000" passes and its summary
                // is updated, while "abc" throws, shows a toast and returns false so the stored
                // port stays unchanged.
                try {
                    String newPort = newValue.toString();
                    Integer.parseInt(newPort);
                    preference.setSummary(newPort);
                    return true;
                } catch (NumberFormatException e) {
                    Toast.makeText(SettingsActivity.this, getString(R.string.no_valid_port_value), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });

        initBtDeviceListPreference();

        // Each unit list gets its entries from its enum, and the stored value is an index into
        // that enum.
        setUnitPreference(Temperature.class, (ListPreference) getPreferenceScreen().findPreference(PREF_UNIT_TEMPERATURE));
        setUnitPreference(Distance.class, (ListPreference) getPreferenceScreen().findPreference(PREF_UNIT_DISTANCE));
        setUnitPreference(Speed.class, (ListPreference) getPreferenceScreen().findPreference(PREF_UNIT_SPEED));
        // The toast depends on the boolean CmdLogger.deleteLogFile returns: a long confirmation on
        // true, a short general error on false.
        getPreferenceScreen().findPreference(DELETE_COMMAND_LOG_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (CmdLogger.deleteLogFile(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.pref_delete_cmnd_log_file_toast_msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.txt_general_error_message, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    /**
     * Only request code 1 is handled, and resultCode is ignored, so the summary is refreshed even
     * when the profile screen was cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1:
                getPreferenceScreen().findPreference(PREF_CONNECTION_PROFILE_KEY).setSummary(new AutoProfile(Settings.getInstance(this).getBrand(), Settings.getInstance(this).getProfile()).getEnhancedProfileForBrandName());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters through the same application context used for registration in onCreate.
        getApplication().unregisterReceiver(mBluetoothBroadcastReceiver);
    }

    /**
     * Only sets the click listener that opens BluetoothConnectionActivity; onCreate calls it and
     * the receiver calls it again whenever Bluetooth turns on.
     */
    private void initBtDeviceListPreference() {
        Preference preference = getPreferenceScreen().findPreference(BLUETOOTH_LIST_KEY);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, BluetoothConnectionActivity.class);
                startActivity(intent);
                return false;
            }
        });
    }

    /**
     * Both categories are disabled first, so any value other than the two known types leaves both
     * disabled; connectionType must not be null or equals would throw.
     */
    private void setConnectionCategoryEnabled(String connectionType, PreferenceCategory bluetoothCategory, PreferenceCategory wifiCategory) {
        bluetoothCategory.setEnabled(false);
        wifiCategory.setEnabled(false);
        if (connectionType.equals(CONNECTION_TYPE_BLUETOOTH)) {
            bluetoothCategory.setEnabled(true);
        } else if (connectionType.equals(CONNECTION_TYPE_WIFI)) {
            wifiCategory.setEnabled(true);
        }
    }

    /**
     * Entries are the localized symbols and entry values are the positions "0", "1", …, so the
     * stored string is the constant's index. An enum with two constants gives entry values {"0",
     * "1"}.
     */
    private <T extends Unit> void setUnitPreference(Class<T> unitEnum, ListPreference preference) {
        String[] entries = new String[unitEnum.getEnumConstants().length];
        String[] entryValues = new String[unitEnum.getEnumConstants().length];

        for (int i = 0; i < unitEnum.getEnumConstants().length; i++) {
            entries[i] = unitEnum.getEnumConstants()[i].getSymbol(getApplicationContext());
            entryValues[i] = String.valueOf(i);
        }

        preference.setEntries(entries);
        preference.setEntryValues(entryValues);
        // The stored index selects the item, with "0" when unset, and the summary then shows that
        // item's symbol.
        preference.setValueIndex(getUnitOrdinal(getApplicationContext(), preference.getKey()));
        preference.setSummary(preference.getEntry());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Turns the stored string back into an index and shows that constant's symbol,
                // mirroring how the entries were built.
                int listPrefPosition = Integer.valueOf(o.toString());
                preference.setSummary(unitEnum.getEnumConstants()[listPrefPosition].getSymbol(getApplicationContext()));
                return true;
            }
        });

    }

    /**
     * Sets the bluetooth devices key under which a bluetooth device is saved.
     *
     * @param btDeviceKey String
     */
    public static void setBluetoothDeviceKey(Context context, String btDeviceKey) {
        // From API 24 the default file name can be looked up and opened with MODE_PRIVATE; older
        // versions get the default preferences directly. Both reach the file that
        // getBluetoothDeviceName reads.
        SharedPreferences prefs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            prefs = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = prefs.edit();
        // apply() writes asynchronously, but the in-memory preferences see the new value at once.
        editor.putString(BLUETOOTH_LIST_KEY, btDeviceKey).apply();
    }

    /**
     * Values are stored as strings such as "2", so they are parsed back to int; text that is not a
     * number would throw NumberFormatException.
     */
    private static int getUnitOrdinal(Context context, String key) {
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0"));
    }

    /**
     * The ordinal indexes values(), which has the same declaration order as the getEnumConstants()
     * array used to build the list, so a stored "1" yields the second constant.
     */
    public static Temperature getTemperatureUnit(Context context) {
        int ord = getUnitOrdinal(context, PREF_UNIT_TEMPERATURE);
        return Temperature.values()[ord];
    }

    public static Distance getDistanceUnit(Context context) {
        int ord = getUnitOrdinal(context, PREF_UNIT_DISTANCE);
        return Distance.values()[ord];
    }

    public static Speed getSpeedUnit(Context context) {
        int ord = getUnitOrdinal(context, PREF_UNIT_SPEED);
        return Speed.values()[ord];
    }

    /**
     * Defaults to false when the key is unset.
     */
    public static boolean isEmulatorModeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ENABLE_EMULATOR_MODE_KEY, false);
    }

    /**
     * Defaults to Bluetooth, the same fallback onCreate uses to set the list and categories.
     */
    public static String getConnectionType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CONNECTION_LIST_KEY, CONNECTION_TYPE_BLUETOOTH);
    }

    public static String getWifiIp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_WIFI_IP_KEY, DEFAULT_WIFI_IP);
    }

    public static String getWifiPort(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_WIFI_PORT_KEY, DEFAULT_WIFI_PORT);
    }

    /**
     * Unlike emulator mode, this defaults to true, so commands are logged until the user turns it
     * off.
     */
    public static boolean isWriteCmdLog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_WRITE_COMMAND_LOG_KEY, true);
    }

    /**
     * builds and shows a dialog with a given title and text that contains an "OK" button
     *
     * @param title dialog title text
     * @param message dialog message text
     */
    private void showOkDialog(String title, String message) {
        // The OK button only dismisses the dialog; nothing else happens on click.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Returns whatever setBluetoothDeviceKey stored under the Bluetooth list key, or an empty
     * string when no device has been saved.
     */
    public static String getBluetoothDeviceName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(BLUETOOTH_LIST_KEY, "");
    }

}
