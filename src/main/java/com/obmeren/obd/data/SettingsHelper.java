/*
 * Builds the settings screen and offers static readers and writers for the stored settings.
 * Preferences on the screen and the stored values are linked by the shared key constants. The
 * constructor takes the PreferenceManager that owns the screen. initPreference must then run once
 * the screen is loaded: it fills each preference from the stored values and attaches listeners
 * that keep summaries and enabled categories in step with later changes. The static getters read
 * the default shared preferences with fixed fallbacks, so they work without the screen.
 */
package com.obmeren.obd.data;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.obmeren.obd.R;
import com.obmeren.obd.model.profile.AutoProfile;
import com.obmeren.obd.obdcommands.utils.CmdLogger;
import com.obmeren.obd.obdcommands.utils.units.Distance;
import com.obmeren.obd.obdcommands.utils.units.Speed;
import com.obmeren.obd.obdcommands.utils.units.Temperature;
import com.obmeren.obd.obdcommands.utils.units.Unit;
import com.obmeren.obd.ui.activity.AutoProfileActivity;
import com.obmeren.obd.ui.activity.BluetoothConnectionActivity;

public class SettingsHelper {

    /**
     * Keys used both to find preferences on the screen and to read values from the default shared
     * preferences.
     */
    public static final String PREF_CONNECTION_PROFILE_KEY = "connection_profile_pref";
    public static final String CONNECTION_LIST_KEY = "connection_type_pref";
    public static final String BLUETOOTH_LIST_KEY = "bluetooth_list_preference";
    public static final String ENABLE_EMULATOR_MODE_KEY = "enable_emulator_mode_preference";
    public static final String DELETE_COMMAND_LOG_KEY = "pref_delete_log_file";
    /**
     * Stored values of the connection-type list, compared in setConnectionCategoryEnabled.
     */
    public static final String CONNECTION_TYPE_BLUETOOTH = "bluetooth";
    public static final String CONNECTION_TYPE_WIFI = "wifi";
    public static final String PREF_CATEGORY_BLUETOOTH_KEY = "pref_category_bluetooth";
    public static final String PREF_CATEGORY_WIFI_KEY = "pref_category_wifi";
    public static final String PREF_WIFI_IP_KEY = "pref_wifi_ip";
    public static final String PREF_WIFI_PORT_KEY = "pref_wifi_port";
    public static final String IS_WRITE_COMMAND_LOG_KEY = "pref_cmd_log";
    public static final String PREF_UNIT_TEMPERATURE = "pref_unit_temperature";
    public static final String PREF_UNIT_DISTANCE = "pref_unit_distance";
    public static final String PREF_UNIT_SPEED = "pref_unit_speed";
    
    /**
     * Fallbacks returned by getWifiIp and getWifiPort when no value has been stored.
     */
    public static final String DEFAULT_WIFI_IP = "192.168.0.10";
    public static final String DEFAULT_WIFI_PORT = "35000";
    
    /**
     * Every instance method looks preferences up through this, so its screen must already hold all
     * the keyed preferences, or findPreference returns null and the next call fails.
     */
    PreferenceManager preferenceManager;
    
    public SettingsHelper(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }
    
    public void initPreference(FragmentActivity activity) {
        
        final Context appContext = activity.getApplicationContext();
        final PreferenceCategory wifiCategory = preferenceManager.findPreference(PREF_CATEGORY_WIFI_KEY);
        final PreferenceCategory bluetoothCategory = preferenceManager.findPreference(PREF_CATEGORY_BLUETOOTH_KEY);
        
        // Connection type preference
        ListPreference preference = preferenceManager.findPreference(SettingsHelper.CONNECTION_LIST_KEY);
        // The list is set from the stored type, or bluetooth when none is stored, so the screen
        // opens matching what getConnectionType gives the rest of the app.
        preference.setValue(SettingsHelper.getConnectionType(appContext));
        setConnectionCategoryEnabled(SettingsHelper.getConnectionType(appContext), bluetoothCategory, wifiCategory);
        
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String connectionType = newValue.toString();
                setConnectionCategoryEnabled(connectionType, bluetoothCategory, wifiCategory);
                // Returning true lets the new value be stored. Categories are switched here before
                // that happens, so they follow the choice at once.
                return true;
            }
        });
        
        // OBD Profile preference
        Preference profilePreference = preferenceManager.getPreferenceScreen().findPreference(PREF_CONNECTION_PROFILE_KEY);
        // The summary is built from the brand and profile held by Settings, not from this
        // preference's own stored value.
        profilePreference.setSummary(new AutoProfile(
                Settings.getInstance(appContext).getBrand(),
                Settings.getInstance(appContext).getProfile())
                .getEnhancedProfileForBrandName());
        
        profilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(appContext, AutoProfileActivity.class);
                // Request code 1 marks the result of the profile screen for the activity's result
                // handler.
                activity.startActivityForResult(intent, 1);
                return false;
            }
        });
        
        // WiFi IP address preference
        EditTextPreference ipPreference = preferenceManager.findPreference(PREF_WIFI_IP_KEY);
        ipPreference.setText(SettingsHelper.getWifiIp(appContext));
        ipPreference.setSummary(SettingsHelper.getWifiIp(appContext));
        // The summary mirrors the typed text. Any text is accepted, because no address check is
        // made here.
        ipPreference.setOnPreferenceChangeListener((pref, newValue) -> {
            pref.setSummary(newValue.toString());
            return true;
        });
        // WiFi Port preference
        EditTextPreference portPreference = preferenceManager.findPreference(PREF_WIFI_PORT_KEY);
        portPreference.setText(SettingsHelper.getWifiPort(appContext));
        portPreference.setSummary(SettingsHelper.getWifiPort(appContext));
        portPreference.setOnPreferenceChangeListener((pref, newValue) -> {
            try {
                String port = newValue.toString();
                // The parsed number is discarded. The call only tests the format, so "35000"
                // passes and "35k" throws.
                Integer.parseInt(port);
                pref.setSummary(port);
                return true;
            } catch(NumberFormatException e) {
                Toast.makeText(appContext, appContext.getString(R.string.no_valid_port_value), Toast.LENGTH_LONG).show();
                // Returning false rejects the edit, so the stored port and its summary keep their
                // old value.
                return false;
            }
        });

        
        // Bluetooth list preference
        final Preference devicePreference = preferenceManager.getPreferenceScreen().findPreference(BLUETOOTH_LIST_KEY);
        // Only opens the device screen; this listener stores nothing under BLUETOOTH_LIST_KEY.
        devicePreference.setOnPreferenceClickListener(pref -> {
            activity.startActivity(new Intent(appContext, BluetoothConnectionActivity.class));
            return false;
        });
        
        // Each unit list is filled from its enum. The three calls differ only in the enum class
        // and the preference key.
        setUnitPreference(appContext, Temperature.class,
                preferenceManager.getPreferenceScreen().findPreference(PREF_UNIT_TEMPERATURE));
        
        setUnitPreference(appContext, Distance.class,
                preferenceManager.getPreferenceScreen().findPreference(PREF_UNIT_DISTANCE));
        
        setUnitPreference(appContext, Speed.class,
                preferenceManager.getPreferenceScreen().findPreference(PREF_UNIT_SPEED));
        
        // Delete log file preference
        Preference preferenceDeleteLog = preferenceManager.getPreferenceScreen().findPreference(
                                    DELETE_COMMAND_LOG_KEY);

        preferenceDeleteLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Success and failure each get their own toast. The failure toast is shown for the
                // shorter time.
                if (CmdLogger.deleteLogFile(appContext)) {
                    Toast.makeText(appContext,
                            R.string.pref_delete_cmnd_log_file_toast_msg,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext,
                            R.string.txt_general_error_message,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }
    
    /**
     * Replaces the summary that initPreference built from Settings, so the screen can show a new
     * profile without being rebuilt.
     */
    public void setEnhancedProfileForBrandName(String enhancedProfile) {
        Preference profilePreference = preferenceManager.getPreferenceScreen().findPreference(PREF_CONNECTION_PROFILE_KEY);
        profilePreference.setSummary(enhancedProfile);
    }
    
    private void setConnectionCategoryEnabled(String connectionType,
                                              PreferenceCategory bluetoothCategory,
                                              PreferenceCategory wifiCategory) {
        // Both categories are disabled first, so at most one ends up enabled. A value that is
        // neither bluetooth nor wifi leaves both disabled.
        bluetoothCategory.setEnabled(false);
        wifiCategory.setEnabled(false);
        if(connectionType.equals(CONNECTION_TYPE_BLUETOOTH)) {
            bluetoothCategory.setEnabled(true);
        } else if(connectionType.equals(CONNECTION_TYPE_WIFI)) {
            wifiCategory.setEnabled(true);
        }
    }
    
    /**
     * The labels are the unit symbols and the stored values are the constant indices as strings.
     * For an enum with two constants, entries are [symbol0, symbol1] and entryValues are ["0",
     * "1"]. Choosing the second stores "1", which getUnitOrdinal parses back to 1. Reordering the
     * enum constants would change which unit a stored index means.
     */
    private <T extends Unit> void setUnitPreference(Context appContext, Class<T> unit, ListPreference preference) {
        String[] entries = new String[unit.getEnumConstants().length];
        String[] entryValues = new String[unit.getEnumConstants().length];
    
        for (int i = 0; i < unit.getEnumConstants().length; i++) {
            entries[i] = unit.getEnumConstants()[i].getSymbol(appContext);
            entryValues[i] = String.valueOf(i);
        }
    
        preference.setEntries(entries);
        preference.setEntryValues(entryValues);
        // Uses the stored index, or 0 when unset, so a fresh install shows the first constant.
        preference.setValueIndex(getUnitOrdinal(appContext, preference.getKey()));
        // getEntry returns the label for the value just set, so the summary shows a symbol rather
        // than the index.
        preference.setSummary(preference.getEntry());
        preference.setOnPreferenceChangeListener((pref, newValue) -> {
            // newValue is the chosen entry value, the index string, so it maps straight back to
            // the constant whose symbol becomes the summary.
            int index = Integer.valueOf(newValue.toString());
            pref.setSummary(unit.getEnumConstants()[index].getSymbol(appContext));
            return true;
        });
    }
    
    /**
     * Stores the chosen device under the same key that getBluetoothDeviceName reads. apply writes
     * to disk in the background, but the in-memory value is visible to readers at once.
     */
    public static void setBluetoothDeviceKey(Context context, String deviceKey) {
        android.content.SharedPreferences sharedPrefs;
        // From API level N the file is opened by the framework's default preferences name in
        // private mode. Earlier levels use the androidx default-preferences helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sharedPrefs = context.getSharedPreferences(android.preference.PreferenceManager.getDefaultSharedPreferencesName(context), android.content.Context.MODE_PRIVATE);
        } else {
            sharedPrefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        }
        sharedPrefs.edit().putString(SettingsHelper.BLUETOOTH_LIST_KEY, deviceKey).apply();
        
    }
    
    /**
     * Unit choices are stored as index strings, so the value is parsed back into an int. When
     * nothing is stored it falls back to "0", the first enum constant.
     */
    private static int getUnitOrdinal(Context context, String unitName) {
        String unit = PreferenceManager.getDefaultSharedPreferences(context).getString(unitName, "0");
        return Integer.valueOf(unit);
    }
    
    public static Temperature getTemperatureUnit(Context context) {
        int ordinal = getUnitOrdinal(context, PREF_UNIT_TEMPERATURE);
        // The ordinal indexes values() directly. This depends on the same constant order that
        // setUnitPreference used to build the entry values.
        return Temperature.values()[ordinal];
    }
    
    public static Distance getDistanceUnit(Context context) {
        int ordinal = getUnitOrdinal(context, PREF_UNIT_DISTANCE);
        return Distance.values()[ordinal];
    }
    
    public static Speed getSpeedUnit(Context context) {
        int ordinal = getUnitOrdinal(context, PREF_UNIT_SPEED);
        return Speed.values()[ordinal];
    }
    
    public static boolean isEmulatorModeEnabled(Context context) {
        // Emulator mode is off unless it has been switched on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ENABLE_EMULATOR_MODE_KEY, false);
    }
    
    public static String getConnectionType(Context context) {
        // Falls back to bluetooth, matching the type initPreference selects and enables when
        // nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CONNECTION_LIST_KEY, CONNECTION_TYPE_BLUETOOTH);
    }
    
    public static String getWifiIp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_WIFI_IP_KEY, DEFAULT_WIFI_IP);
    }
    
    public static String getWifiPort(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_WIFI_PORT_KEY, DEFAULT_WIFI_PORT);
    }
    
    public static boolean isWriteCmdLog(Context context) {
        // Command logging is on unless it has been switched off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_WRITE_COMMAND_LOG_KEY, true);
    }
    
    public static String getBluetoothDeviceName(Context context) {
        // Reads through the framework PreferenceManager and returns an empty string when no device
        // has been stored.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(SettingsHelper.BLUETOOTH_LIST_KEY, "");
    }
}
