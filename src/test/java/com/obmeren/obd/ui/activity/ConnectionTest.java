/*
 * Drives MainActivity's connect path and the screens that set up a connection. choose stores the
 * connection type, brand and profile; connect clicks the ECU menu button, confirms the dialog and
 * waits until connectToVehicleTask is null. A successful run leaves a Session whose first ECU is
 * the emulator's 7E8 and a connected service socket. Wi-Fi runs point the settings at a port the
 * emulator listens on, while Bluetooth runs bridge Robolectric's shadow socket streams to the
 * emulator. Failures are checked through the activity started next or the retry dialog's message.
 */
package com.obmeren.obd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmeren.obd.R;
import com.obmeren.obd.TestSupport;
import com.obmeren.obd.bluetooth.ConnectivityManager;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.model.profile.AutoProfile;
import com.obmeren.obd.obdcommands.session.Session;
import com.obmeren.obd.obdcommands.utils.CmdLogger;
import com.obmeren.obd.service.ObdService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import elm327.Elm327Emulator;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * One address is used for the device lookup, the saved device key and the paired-device list,
     * so all of them refer to the same shadow device.
     */
    private static final String ADAPTER_ADDRESS = "00:1D:A5:68:98:8B";

    private Application app;
    private ObdService service;
    private Elm327Emulator emulator;

    @Before
    public void setUp() {
        app = TestSupport.reset();
        Settings.getInstance(app).setIntroShowed(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        service = TestSupport.bindObdService();
        // A new emulator per test; tearDown stops it, together with closing the service
        // connection.
        emulator = new Elm327Emulator();
    }

    @After
    public void tearDown() {
        service.closeBluetoothConnection();
        emulator.stop();
    }

    private void choose(String connectionType, String brand, String profile) {
        // The connection type goes to the default shared preferences under the settings screen's
        // key, while brand and profile go through Settings.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingsActivity.CONNECTION_LIST_KEY, connectionType).commit();
        Settings.getInstance(app).setBrand(brand);
        Settings.getInstance(app).setProfile(profile);
    }

    /** The user's path: a menu button, "connect?" Yes, then the task runs to its end. */
    private static void connect(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_main_menu_ecu).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The task field becomes null once the task ends, whether the connection succeeded or not,
        // so the checks after connect see the final outcome, including the error cases.
        TestSupport.waitUntil("the connection task's end", () -> activity.connectToVehicleTask == null);
    }

    private static void assertSessionWithEmulatorEcu(ObdService service) {
        assertNotNull(Session.getInstance());
        // The emulator's first ECU answers with header 7E8.
        assertEquals("7E8", Session.getInstance().getEcuArray()[0].getId());
        assertTrue(service.getSocket().isConnected());
    }

    /** The ECU button connects first, then offers the ECUs found; the one chosen becomes the session's. */
    @Test
    public void wifiConnectionThenEcuButtonChoosesAmongTheCarsEcus() throws Exception {
        choose(SettingsActivity.CONNECTION_TYPE_WIFI, "Toyota", AutoProfile.PROFILE_GENERIC);
        // The second ECU makes the chooser list two entries, so picking the second one can be told
        // apart from the default.
        emulator.setSecondEcu(true);
        TestSupport.pointWifiAt(emulator.start());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        connect(activity);

        assertSessionWithEmulatorEcu(service);
        AlertDialog ecus = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.choose_ecu_dialog_title), shadowOf(ecus).getTitle().toString());
        assertEquals(2, ecus.getListView().getCount());
        // The first ECU is active until the user picks; clicking item 1 makes 7E9 the session's
        // active ECU.
        assertEquals(0, Session.getInstance().getActiveEcuPosition());
        shadowOf(ecus).clickOnItem(1);
        assertEquals("7E9", Session.getInstance().getActiveEcu().getId());
    }

    @Test
    public void bluetoothConnectionOverSppSocketGivesSession() throws Exception {
        choose(SettingsActivity.CONNECTION_TYPE_BLUETOOTH, "Ford", "Ford HS-CAN");
        SettingsActivity.setBluetoothDeviceKey(app, ADAPTER_ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADAPTER_ADDRESS);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Robolectric hands out one socket; its streams are bridged to the emulator.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(ConnectivityManager.SPP_UUID);
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        // The emulator reads what the app writes from the output sink and answers into the input
        // feeder on a background thread, so this test thread is not blocked.
        emulator.serveInBackground(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        connect(activity);

        assertSessionWithEmulatorEcu(service);
    }

    @Test
    public void eachConnectionErrorReachesItsMessageOrScreen() throws Exception {
        // A single activity goes through every error in turn: each step changes the settings,
        // connects again, and reads the newest started activity or dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // no profile: the profile screen opens
        choose(SettingsActivity.CONNECTION_TYPE_WIFI, "", "");
        connect(activity);
        assertEquals(AutoProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // no device chosen: the device screen opens
        choose(SettingsActivity.CONNECTION_TYPE_BLUETOOTH, "Other", AutoProfile.PROFILE_GENERIC);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        connect(activity);
        assertEquals(BluetoothConnectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Bluetooth off: the retry dialog says so
        SettingsActivity.setBluetoothDeviceKey(app, ADAPTER_ADDRESS);
        // A device is now saved, so the next failure comes from Bluetooth being off rather than
        // from the missing device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        connect(activity);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_bluetooth_is_off), shadowOf(retry).getMessage().toString());

        // nothing listening on the Wi-Fi port
        int closedPort;
        // The port is bound and then released when the try block closes, which gives a port number
        // with nothing listening on it.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        choose(SettingsActivity.CONNECTION_TYPE_WIFI, "Other", AutoProfile.PROFILE_GENERIC);
        TestSupport.pointWifiAt(closedPort);
        connect(activity);
        retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_wifi_error_connecting), shadowOf(retry).getMessage().toString());
        // A failed connection must leave no Session behind.
        assertNull(Session.getInstance());

        // an adapter that answers every command with "?": the reset gives up and says so
        try (ServerSocket adapter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Answers every byte received with "?" and a prompt until the client closes; an
            // IOException simply ends the thread.
            Thread answering = new Thread(() -> {
                try (Socket client = adapter.accept()) {
                    while (client.getInputStream().read() != -1) client.getOutputStream().write("?\r\r>".getBytes());
                } catch (IOException ignored) {
                }
            });
            answering.start();
            TestSupport.pointWifiAt(adapter.getLocalPort());
            connect(activity);
            retry = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(retry).getMessage().toString().contains(" MCE\n"));
        }
    }

    @Test
    public void choosingPairedDeviceSavesItsAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADAPTER_ADDRESS);
        shadowOf(device).setName("OBDII");
        // The adapter reports exactly one bonded device, named OBDII.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothConnectionActivity activity = Robolectric.buildActivity(BluetoothConnectionActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_devices);

        // rows: "New devices", "Paired devices", the adapter
        assertEquals(3, list.getAdapter().getItemCount());
        // Child 2 is the device row, after the two header rows counted above.
        View row = list.getChildAt(2);
        assertEquals("OBDII", ((TextView) row.findViewById(R.id.tv_bluetooth_name)).getText().toString());
        row.performClick();
        // Runs the posted work so that the saved key and the radio button reflect the click.
        TestSupport.idle();

        // The getter returns what setBluetoothDeviceKey would store: the address of the chosen
        // device.
        assertEquals(ADAPTER_ADDRESS, SettingsActivity.getBluetoothDeviceName(app));
        assertTrue(((RadioButton) list.getChildAt(2).findViewById(R.id.rb_bluetooth_selected)).isChecked());
    }

    @Test
    public void settingsRejectNonNumericPortAndDeleteTheCommandLog() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        EditTextPreference port = (EditTextPreference) activity.findPreference(SettingsActivity.PREF_WIFI_PORT_KEY);
        // The listener is called directly: "35k" is refused with a toast, while "35001" is
        // accepted and becomes the summary.
        assertFalse(port.getOnPreferenceChangeListener().onPreferenceChange(port, "35k"));
        assertEquals(app.getString(R.string.no_valid_port_value), ShadowToast.getTextOfLatestToast());
        assertTrue(port.getOnPreferenceChangeListener().onPreferenceChange(port, "35001"));
        assertEquals("35001", port.getSummary().toString());

        // Logging is switched on first so the write creates the log file in the files dir that the
        // delete preference removes.
        CmdLogger.setWriteCmdLog(true);
        CmdLogger.log(app, "ATZ");
        File log = new File(app.getFilesDir(), CmdLogger.LOG_FILE_NAME);
        assertTrue(log.exists());
        Preference delete = activity.findPreference(SettingsActivity.DELETE_COMMAND_LOG_KEY);
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        assertFalse(log.exists());
        assertEquals(app.getString(R.string.pref_delete_cmnd_log_file_toast_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingProfileSavesBrandAndProfile() {
        AutoProfileActivity activity = Robolectric.buildActivity(AutoProfileActivity.class).setup().get();
        ListView brands = activity.findViewById(R.id.lv_brands);
        ListView profiles = activity.findViewById(R.id.lv_profiles);

        // The brand is found by its index in getBrands, so the test does not depend on the order
        // of the brands.
        shadowOf(brands).performItemClick(Arrays.asList(AutoProfile.getBrands()).indexOf("Toyota"));
        // Toyota has two profiles; item 1 is expected to be "Toyota CAN".
        assertEquals(2, profiles.getAdapter().getCount());
        shadowOf(profiles).performItemClick(1);

        assertTrue(activity.isFinishing());
        AutoProfile chosen = new AutoProfile(Settings.getInstance(app).getBrand(), Settings.getInstance(app).getProfile());
        assertEquals("Toyota: Toyota CAN", chosen.getEnhancedProfileForBrandName());
        chosen.initHeaders(app, chosen.getBrand());
        // initHeaders fills the header commands for the brand, and 7B0 is expected among them.
        assertTrue(Arrays.asList(chosen.getHeadersCommand()).contains("7B0"));

        // a profile of another brand counts as none, so MainActivity would not connect
        assertEquals("", new AutoProfile("Toyota", "Ford HS-CAN").getEnhancedProfile().getName());
    }
}
