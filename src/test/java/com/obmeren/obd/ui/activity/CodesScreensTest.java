/*
 * Connects the bound ObdService to an Elm327Emulator through TestSupport.connect, passing the ECU
 * headers the car should answer for, then opens a screen with Robolectric. Readings arrive
 * asynchronously, so each test polls with TestSupport.waitUntil until the screen's layouts reach
 * the expected child counts or the progress dialog is gone, and only then asserts. texts flattens
 * a view tree into one string, so assertions can search a whole section for a code or a resource
 * string. The service field is shared: emulatorMode replaces it, and tearDown stops the producer
 * of whichever service is current, closes its connection and stops the emulator.
 */
package com.obmeren.obd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmeren.obd.R;
import com.obmeren.obd.TestSupport;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.obdcommands.commands.control.ModuleVoltageCommand;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.ui.adapter.FreeItemAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import elm327.Elm327Emulator;

/**
 * The trouble-code, freeze-frame, monitor-test and vehicle-info screens against the ELM327
 * emulator over the Wi-Fi path, and in emulator (demo) mode.
 */
@RunWith(RobolectricTestRunner.class)
public class CodesScreensTest {

    private Application app;
    /**
     * JUnit makes a new test instance per test, so each test gets an emulator with its default
     * codes unless it changes them before connecting.
     */
    private final Elm327Emulator car = new Elm327Emulator();
    private ObdService service;

    @Before
    public void setUp() {
        app = TestSupport.reset();
        Settings.getInstance(app).setBrand("Toyota");
        service = TestSupport.bindObdService();
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so the producer, connection and emulator
        // started by a test do not outlive it.
        service.stopProducer();
        service.closeBluetoothConnection();
        car.stop();
    }

    /** Emulator mode, and a new service for the next screen, so no producer of another screen runs on. */
    private void emulatorMode() {
        // The field is replaced, so when the method is called twice, tearDown reaches only the
        // last service; the earlier producer is stopped here.
        service.stopProducer();
        service = TestSupport.bindObdService();
        TestSupport.emulatorMode();
    }

    /**
     * Walks depth-first: a TextView gives its text plus a newline, a ViewGroup the texts of its
     * children in order, and any other view an empty string; for example, a row with the texts
     * "P0301" and "x" yields "P0301\nx\n".
     */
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

    /**
     * ecu is the child index in the ECU container, so 0 is the first ECU's section; id picks the
     * title or one of the code lists inside that section.
     */
    private static String section(LinearLayout ecus, int ecu, int id) {
        return texts(ecus.getChildAt(ecu).findViewById(id));
    }

    @Test
    public void dtcScreenShowsCodesPerEcuThenClearsThemAndReadsNone() throws Exception {
        // With the second ECU on, the car answers for 7E9 as well as 7E8, and both headers are
        // passed to connect.
        car.setSecondEcu(true);
        TestSupport.connect(service, car, "7E8", "7E9");
        DtcActivity activity = Robolectric.buildActivity(DtcActivity.class).setup().get();
        LinearLayout ecus = layout(activity, R.id.ll_dtc_ecu_container);
        String noCodes = app.getString(R.string.dtc_no_codes);

        // one section per ECU, then the block of the other codes
        TestSupport.waitUntil("codes of both ECUs", () -> ecus.getChildCount() == 3
                && ((ViewGroup) ecus.getChildAt(2)).getChildCount() == 1 && activity.progressDialog == null);
        // Titles are numbered from 1 in the order the ECUs were given to connect.
        assertTrue(section(ecus, 0, R.id.tv_ecu_title).contains("1. " + app.getString(R.string.txt_ecu, "7E8")));
        assertTrue(section(ecus, 1, R.id.tv_ecu_title).contains("2. " + app.getString(R.string.txt_ecu, "7E9")));
        assertTrue(section(ecus, 0, R.id.ll_dtc).contains("U0100"));
        assertTrue(section(ecus, 0, R.id.ll_dtc_pending).contains("P0442"));
        assertTrue(section(ecus, 0, R.id.ll_dtc_permanent).contains("P0420"));
        assertTrue(section(ecus, 1, R.id.ll_dtc).contains(noCodes));
        LinearLayout general = layout(activity, R.id.ll_dtc_general_info);
        // One heading row plus five info rows are expected in the general block.
        assertEquals(1 + 5, general.getChildCount());
        assertTrue(texts(general).contains(app.getString(R.string.dtc_mil_on)));

        // the link for a code not found writes to the developer about it
        ecus.getChildAt(0).findViewById(R.id.tv_dtc_link).performClick();
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDeveloperActivity.class.getName(), contact.getComponent().getClassName());
        // The subject reaches ContactDeveloperActivity as the EXTRA_EMAIL_SUBJECT string extra.
        assertEquals(app.getString(R.string.dtc_not_find_error), contact.getStringExtra("EXTRA_EMAIL_SUBJECT"));

        activity.findViewById(R.id.btn_clean_dtc).performClick();
        // Confirming the clear dialog starts the clearing asynchronously, hence the two waits:
        // first until the emulator has no stored codes, then until the screen has read the codes
        // again and shows none.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestSupport.waitUntil("codes cleared on the car", () -> car.getStoredCodes().isEmpty());
        TestSupport.waitUntil("no codes on the screen", () -> ecus.getChildCount() == 3
                && section(ecus, 0, R.id.ll_dtc).contains(noCodes) && section(ecus, 0, R.id.ll_dtc_pending).contains(noCodes)
                && activity.progressDialog == null);
        assertTrue(texts(general).contains(app.getString(R.string.dtc_mil_off)));
        // Exactly one toast is expected; a second report of the clearing would fail here.
        assertEquals("one report of the clearing", 1, ShadowToast.shownToastCount());
    }

    @Test
    public void freezeFrameShowsItsCodeAndValuesUpToTheFreeLimit() throws Exception {
        TestSupport.connect(service, car, "7E8");
        FreezeFrameActivity activity = Robolectric.buildActivity(FreezeFrameActivity.class).setup().get();
        LinearLayout info = layout(activity, R.id.ll_info);

        // More than six rows means the code row, the free values and at least one locked row have
        // all arrived.
        TestSupport.waitUntil("freeze frame rows", () -> info.getChildCount() > 6);
        assertTrue(texts(info.getChildAt(0)).contains("P0301"));
        String locked = app.getString(R.string.txt_value_in_full_version);
        // Rows 1 to 4 are expected to carry real values; row 5 is the first one showing the
        // full-version text, so the free limit is four values.
        for (int i = 1; i <= 4; i++) {
            String value = ((TextView) info.getChildAt(i).findViewById(R.id.tv_item_value)).getText().toString();
            assertFalse(value.isEmpty() || value.equals(locked));
        }
        assertEquals(locked, ((TextView) info.getChildAt(5).findViewById(R.id.tv_item_value)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_freeze_data).getVisibility());
    }

    @Test
    public void freezeFrameWithoutStoredCodeShowsTheEmptyText() throws Exception {
        // Called with no arguments, setStoredCodes leaves the car without stored codes, so there
        // is no freeze frame to read.
        car.setStoredCodes();
        TestSupport.connect(service, car, "7E8");
        FreezeFrameActivity activity = Robolectric.buildActivity(FreezeFrameActivity.class).setup().get();

        TestSupport.waitUntil("empty text", () -> activity.findViewById(R.id.tv_no_freeze_data).getVisibility() == View.VISIBLE);
        assertEquals(0, layout(activity, R.id.ll_info).getChildCount());
    }

    @Test
    public void theFullVersionShowsTheValuesPastTheFreeLimit() {
        Settings.getInstance(app).setIsAppFree(false); // as the billing does on a purchase
        // The adapter builds a single row directly, without a screen or a car, so the check
        // depends only on the free flag.
        View row = new FreeItemAdapter(app, R.layout.item_main, new LinearLayout(app)).createItemView(new ModuleVoltageCommand());
        assertFalse(app.getString(R.string.txt_value_in_full_version).equals(((TextView) row.findViewById(R.id.tv_item_value)).getText().toString()));
    }

    @Test
    public void monitorTestsFillBothSections() throws Exception {
        // Opened before the adapter is connected, the screen shows the error; connected, the
        // user comes back to it and gets the tests.
        ActivityController<MonitorTestsActivity> controller = Robolectric.buildActivity(MonitorTestsActivity.class).setup();
        MonitorTestsActivity activity = controller.get();
        TestSupport.waitUntil("the error", () -> activity.findViewById(R.id.tv_tests_error).getVisibility() == View.VISIBLE);
        TestSupport.connect(service, car, "7E8");
        // After the connection exists, this lifecycle pass brings the screen back to the
        // foreground, and the test expects it to read the tests again then.
        controller.pause().stop().restart().resume();
        LinearLayout continuous = layout(activity, R.id.ll_continuous_tests);
        LinearLayout nonContinuous = layout(activity, R.id.ll_noncontinuous_tests);

        TestSupport.waitUntil("monitor tests", () -> nonContinuous.getChildCount() > 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parent_scroll_view).getVisibility());
        // Each section holds one heading plus its tests: three continuous and eight
        // non-continuous.
        assertEquals(1 + 3, continuous.getChildCount());
        assertEquals(1 + 8, nonContinuous.getChildCount());
        assertTrue(texts(nonContinuous).contains(app.getString(R.string.monitor_catalyst)));
        assertTrue(texts(continuous).contains(app.getString(R.string.monitor_test_complete)));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_tests_error).getVisibility());
    }

    @Test
    public void vehicleInfoShowsMilCodeCountProtocolFuelLevelAndVin() throws Exception {
        TestSupport.connect(service, car, "7E8");
        VehicleInfoActivity activity = Robolectric.buildActivity(VehicleInfoActivity.class).setup().get();
        LinearLayout dtc = layout(activity, R.id.ll_dtc);
        LinearLayout other = layout(activity, R.id.ll_other_info);

        // The vehicle-info lists fill asynchronously; waiting for both exact counts avoids
        // asserting on partly built lists.
        TestSupport.waitUntil("vehicle info", () -> dtc.getChildCount() == 3 && other.getChildCount() == 4);
        String dtcTexts = texts(dtc);
        // The first argument is the failure message, so a failing check prints the whole text of
        // the list.
        assertTrue(dtcTexts, dtcTexts.contains(app.getString(R.string.dtc_mil_on)) && dtcTexts.contains("4"));
        String otherTexts = texts(other);
        assertTrue(otherTexts, otherTexts.contains("1HGCM82633A004352") && otherTexts.contains("15765")
                && otherTexts.contains("%"));
    }

    @Test
    public void emulatorModeFillsTheCodeAndFreezeFrameScreens() throws Exception {
        // Emulator mode serves demo answers from the service itself, so no car is connected in
        // this test.
        emulatorMode();
        DtcActivity dtc = Robolectric.buildActivity(DtcActivity.class).setup().get();
        LinearLayout ecus = layout(dtc, R.id.ll_dtc_ecu_container);
        // The demo fills two children of the ECU container, unlike the three seen when reading two
        // ECUs from the emulator.
        TestSupport.waitUntil("demo codes", () -> ecus.getChildCount() == 2 && texts(ecus.getChildAt(0)).contains("P0133"));

        // Called again so the freeze-frame screen gets a service of its own and the DTC screen's
        // producer is stopped.
        emulatorMode();
        FreezeFrameActivity freeze = Robolectric.buildActivity(FreezeFrameActivity.class).setup().get();
        LinearLayout info = layout(freeze, R.id.ll_info);
        TestSupport.waitUntil("demo freeze frame", () -> info.getChildCount() > 1);
        assertTrue(texts(info.getChildAt(0)).contains("P0133"));
        // The monitor-test and vehicle-info screens have no emulator branch of their own: the service's demo
        // answers (TroubleCodesCommandTest.demoAnswersParse) fill them as they fill these two.
    }
}
