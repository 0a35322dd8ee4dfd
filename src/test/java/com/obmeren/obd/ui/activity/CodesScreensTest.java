package com.obmeren.obd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmeren.obd.R;
import com.obmeren.obd.bluetooth.ConnectivityManager;
import com.obmeren.obd.bluetooth.ProtocolChooser;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.obdcommands.commands.control.ModuleVoltageCommand;
import com.obmeren.obd.obdcommands.commands.protocol.DescribeProtocolNumberCommand;
import com.obmeren.obd.obdcommands.commands.protocol.HeadersOnCommand;
import com.obmeren.obd.obdcommands.commands.protocol.ObdResetCommand;
import com.obmeren.obd.obdcommands.enums.ObdProtocol;
import com.obmeren.obd.obdcommands.session.Ecu;
import com.obmeren.obd.obdcommands.session.Session;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.service.ObdSocket;
import com.obmeren.obd.ui.adapter.FreeItemAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import elm327.Elm327Emulator;

/**
 * The trouble-code, freeze-frame, monitor-test and vehicle-info screens against the ELM327
 * emulator over the Wi-Fi path, and in emulator (demo) mode.
 */
@RunWith(RobolectricTestRunner.class)
public class CodesScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Elm327Emulator car = new Elm327Emulator();
    private ObdService service;
    private ObdSocket socket;

    @Before
    public void setUp() throws Exception {
        int port = car.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingsActivity.CONNECTION_LIST_KEY, SettingsActivity.CONNECTION_TYPE_WIFI)
                .putString(SettingsActivity.PREF_WIFI_IP_KEY, "127.0.0.1")
                .putString(SettingsActivity.PREF_WIFI_PORT_KEY, String.valueOf(port))
                .commit();
        Settings.getInstance(app).setBrand("Toyota");
        bindNewService();
    }

    /** The service the next activity binds; one per screen, so no producer of another screen runs on. */
    private void bindNewService() {
        if (service != null) service.stopProducer();
        service = Robolectric.buildService(ObdService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ObdService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        service.stopProducer();
        if (socket != null) socket.close();
        car.stop();
        Session.clean();
        // Settings keeps the first context's preferences: drop it so no state (the unlock) outlives the test
        Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Connects as MainActivity does: reset, protocol search, headers on, protocol number. */
    private void connect(String... ecuIds) throws Exception {
        socket = ConnectivityManager.connect(app, progress -> { });
        new ObdResetCommand().run(socket.getInputStream(), socket.getOutputStream());
        assertTrue(ProtocolChooser.find(socket.getInputStream(), socket.getOutputStream(), progress -> { }, "test"));
        new HeadersOnCommand().run(socket.getInputStream(), socket.getOutputStream());
        DescribeProtocolNumberCommand dpn = new DescribeProtocolNumberCommand();
        dpn.run(socket.getInputStream(), socket.getOutputStream());
        Ecu[] ecus = new Ecu[ecuIds.length];
        for (int i = 0; i < ecuIds.length; i++) ecus[i] = new Ecu(ecuIds[i], "ECU-" + ecuIds[i]);
        Session.clean();
        Session.init(app, "test", dpn.getObdProtocol(), ecus, false);
        service.setSocket(socket);
    }

    /** The single-ECU session MainActivity makes in emulator mode. */
    private void emulatorMode() {
        bindNewService();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SettingsActivity.ENABLE_EMULATOR_MODE_KEY, true).commit();
        Session.clean();
        Session.init(app, "session_emulator_id", ObdProtocol.ISO_14230_4_KWP, new Ecu[]{new Ecu("10", "ECU-10")}, false);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }

    private static LinearLayout layout(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String section(LinearLayout ecus, int ecu, int id) {
        return texts(ecus.getChildAt(ecu).findViewById(id));
    }

    @Test
    public void dtcScreenShowsCodesPerEcuThenClearsThemAndReadsNone() throws Exception {
        car.setSecondEcu(true);
        connect("7E8", "7E9");
        DtcActivity activity = Robolectric.buildActivity(DtcActivity.class).setup().get();
        LinearLayout ecus = layout(activity, R.id.ll_dtc_ecu_container);
        String noCodes = app.getString(R.string.dtc_no_codes);

        // one section per ECU, then the block of the other codes
        waitFor("codes of both ECUs", () -> ecus.getChildCount() == 3
                && ((ViewGroup) ecus.getChildAt(2)).getChildCount() == 1 && activity.progressDialog == null);
        assertTrue(section(ecus, 0, R.id.tv_ecu_title).contains("1. " + app.getString(R.string.txt_ecu, "7E8")));
        assertTrue(section(ecus, 1, R.id.tv_ecu_title).contains("2. " + app.getString(R.string.txt_ecu, "7E9")));
        String stored = section(ecus, 0, R.id.ll_dtc);
        assertTrue(stored, stored.contains("P0301") && stored.contains("P0420") && stored.contains("C0035") && stored.contains("U0100"));
        assertTrue(section(ecus, 0, R.id.ll_dtc_pending).contains("P0442"));
        assertTrue(section(ecus, 0, R.id.ll_dtc_permanent).contains("P0420"));
        assertTrue(section(ecus, 1, R.id.ll_dtc).contains(noCodes));
        LinearLayout general = layout(activity, R.id.ll_dtc_general_info);
        assertEquals(1 + 5, general.getChildCount());
        assertTrue(texts(general).contains(app.getString(R.string.dtc_mil_on)));

        activity.findViewById(R.id.btn_clean_dtc).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("codes cleared on the car", () -> car.getStoredCodes().isEmpty());
        waitFor("no codes on the screen", () -> ecus.getChildCount() == 3
                && section(ecus, 0, R.id.ll_dtc).contains(noCodes) && section(ecus, 0, R.id.ll_dtc_pending).contains(noCodes)
                && activity.progressDialog == null);
        assertTrue(texts(general).contains(app.getString(R.string.dtc_mil_off)));
    }

    @Test
    public void freezeFrameShowsItsCodeAndValuesUpToTheFreeLimit() throws Exception {
        connect("7E8");
        FreezeFrameActivity activity = Robolectric.buildActivity(FreezeFrameActivity.class).setup().get();
        LinearLayout info = layout(activity, R.id.ll_info);

        waitFor("freeze frame rows", () -> info.getChildCount() > 6);
        assertTrue(texts(info.getChildAt(0)).contains("P0301"));
        String locked = app.getString(R.string.txt_value_in_full_version);
        for (int i = 1; i <= 4; i++) {
            String value = ((TextView) info.getChildAt(i).findViewById(R.id.tv_item_value)).getText().toString();
            assertFalse(value.isEmpty() || value.equals(locked));
        }
        assertEquals(locked, ((TextView) info.getChildAt(5).findViewById(R.id.tv_item_value)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_freeze_data).getVisibility());
    }

    @Test
    public void freezeFrameWithoutStoredCodeShowsTheEmptyText() throws Exception {
        car.setStoredCodes();
        connect("7E8");
        FreezeFrameActivity activity = Robolectric.buildActivity(FreezeFrameActivity.class).setup().get();

        waitFor("empty text", () -> activity.findViewById(R.id.tv_no_freeze_data).getVisibility() == View.VISIBLE);
        assertEquals(0, layout(activity, R.id.ll_info).getChildCount());
    }

    @Test
    public void valuesPastTheFreeLimitShowOnceTheFreezeFrameIsUnlocked() {
        String locked = app.getString(R.string.txt_value_in_full_version);
        View row = new FreeItemAdapter(app, R.layout.item_main, new LinearLayout(app)).createItemView(new ModuleVoltageCommand());
        assertEquals(locked, ((TextView) row.findViewById(R.id.tv_item_value)).getText().toString());

        Settings.getInstance(app).setFreezeFrameUnlocked();
        row = new FreeItemAdapter(app, R.layout.item_main, new LinearLayout(app)).createItemView(new ModuleVoltageCommand());
        assertFalse(locked.equals(((TextView) row.findViewById(R.id.tv_item_value)).getText().toString()));
    }

    @Test
    public void monitorTestsFillBothSections() throws Exception {
        connect("7E8");
        MonitorTestsActivity activity = Robolectric.buildActivity(MonitorTestsActivity.class).setup().get();
        LinearLayout continuous = layout(activity, R.id.ll_continuous_tests);
        LinearLayout nonContinuous = layout(activity, R.id.ll_noncontinuous_tests);

        waitFor("monitor tests", () -> nonContinuous.getChildCount() > 1);
        assertEquals(1 + 3, continuous.getChildCount());
        assertEquals(1 + 8, nonContinuous.getChildCount());
        assertTrue(texts(nonContinuous).contains(app.getString(R.string.monitor_catalyst)));
        assertTrue(texts(continuous).contains(app.getString(R.string.monitor_test_complete)));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_tests_error).getVisibility());
    }

    @Test
    public void vehicleInfoShowsMilCodeCountProtocolFuelLevelAndVin() throws Exception {
        connect("7E8");
        VehicleInfoActivity activity = Robolectric.buildActivity(VehicleInfoActivity.class).setup().get();
        LinearLayout dtc = layout(activity, R.id.ll_dtc);
        LinearLayout other = layout(activity, R.id.ll_other_info);

        waitFor("vehicle info", () -> dtc.getChildCount() == 3 && other.getChildCount() == 4);
        String dtcTexts = texts(dtc);
        assertTrue(dtcTexts, dtcTexts.contains(app.getString(R.string.dtc_mil_on)) && dtcTexts.contains("4"));
        String otherTexts = texts(other);
        assertTrue(otherTexts, otherTexts.contains("1HGCM82633A004352") && otherTexts.contains("15765")
                && otherTexts.contains("%"));
    }

    @Test
    public void emulatorModeFillsEachScreen() throws Exception {
        emulatorMode();
        DtcActivity dtc = Robolectric.buildActivity(DtcActivity.class).setup().get();
        LinearLayout ecus = layout(dtc, R.id.ll_dtc_ecu_container);
        waitFor("demo codes", () -> ecus.getChildCount() == 2 && texts(ecus.getChildAt(0)).contains("P0133"));

        emulatorMode();
        FreezeFrameActivity freeze = Robolectric.buildActivity(FreezeFrameActivity.class).setup().get();
        LinearLayout info = layout(freeze, R.id.ll_info);
        waitFor("demo freeze frame", () -> info.getChildCount() > 1);
        assertTrue(texts(info.getChildAt(0)).contains("P0133"));

        emulatorMode();
        MonitorTestsActivity monitor = Robolectric.buildActivity(MonitorTestsActivity.class).setup().get();
        waitFor("demo monitor tests", () -> layout(monitor, R.id.ll_noncontinuous_tests).getChildCount() > 1);

        emulatorMode();
        VehicleInfoActivity vehicle = Robolectric.buildActivity(VehicleInfoActivity.class).setup().get();
        waitFor("demo vehicle info", () -> layout(vehicle, R.id.ll_other_info).getChildCount() == 4);
    }
}
