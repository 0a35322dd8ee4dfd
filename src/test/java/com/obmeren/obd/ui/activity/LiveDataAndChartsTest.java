/*
 * Robolectric tests of the live data and chart screens, run against an in-process Elm327Emulator.
 * setUp takes the Application from TestSupport.reset and binds an ObdService. Tests that need a
 * car call connectToEmulator, then build the activity and pick parameters in its dialog or through
 * Settings. They poll with TestSupport.waitUntil, because supported PIDs and values arrive from
 * background work. After every test, tearDown stops the service's producer, closes its connection
 * and stops the emulator, in that order. The worked values follow the emulator's 120 s drive
 * cycle, whose clock the tests fix or release with setTime.
 */
package com.obmeren.obd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.obmeren.obd.R;
import com.obmeren.obd.TestSupport;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.SpeedCommand;
import com.obmeren.obd.obdcommands.commands.engine.RPMCommand;
import com.obmeren.obd.obdcommands.commands.temperature.EngineCoolantTemperatureCommand;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.ui.dialog.DefaultDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import elm327.Elm327Emulator;

@RunWith(RobolectricTestRunner.class)
public class LiveDataAndChartsTest {

    private Application app;
    private ObdService service;
    /**
     * JUnit builds a new instance for every test method, so each test gets a fresh emulator. Its
     * clock counts from this construction unless setTime fixes it.
     */
    private final Elm327Emulator emulator = new Elm327Emulator();

    @Before
    public void setUp() {
        app = TestSupport.reset();
        service = TestSupport.bindObdService();
    }

    /**
     * Also runs for tests that used emulatorMode and never connected. The emulator's stop closes
     * only a server socket and clients it actually has, so an unstarted emulator has nothing to
     * close.
     */
    @After
    public void tearDown() {
        service.stopProducer();
        service.closeBluetoothConnection();
        emulator.stop();
    }

    /** The app's service talks to the ELM327 stand-in (CAN 11-bit, ECU 7E8), 10 s into its drive. */
    private void connectToEmulator() throws Exception {
        // At 10 s the car is in the driving half of its cycle: speed = 70·sin(π·10/60) = 35 km/h,
        // so the speed row shows a number other than zero.
        emulator.setTime(10.0);
        // "7E8" is the reply header of the emulator's engine ECU on its default CAN 11-bit
        // protocol (0x7E8 plus ECU index 0).
        TestSupport.connect(service, emulator, "7E8");
    }

    /** Starts live data with nothing chosen and returns the parameter dialog it opens. */
    private Dialog openParamsDialog(LiveDataActivity activity) throws InterruptedException {
        // The latest dialog is read only after availablePidsGotten is set, so it should be the
        // parameter dialog; the lv_params lookup asserts that it is.
        TestSupport.waitUntil("the supported PIDs", () -> activity.availablePidsGotten);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.lv_params));
        return dialog;
    }

    /**
     * ListView creates child views only for rows that fit. Laying the list out 50000 px tall makes
     * every row a child, so the child index equals the adapter position, and the position also
     * serves as the item id for performItemClick.
     */
    private static void clickRow(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 50000);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /**
     * Matches the exact class, not subclasses; returns -1 when the adapter list holds no command
     * of that type.
     */
    private static int indexOf(List<ObdCommand> list, Class<?> type) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).getClass() == type) return i;
        return -1;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void liveDataShowsChosenParametersAndUpdatesThem() throws Exception {
        connectToEmulator();
        LiveDataActivity activity = Robolectric.buildActivity(LiveDataActivity.class).setup().get();
        Dialog dialog = openParamsDialog(activity);
        ListView list = dialog.findViewById(R.id.lv_params);
        Class<?>[] chosen = {RPMCommand.class, SpeedCommand.class, EngineCoolantTemperatureCommand.class};
        // Each command is clicked at its position in the activity's own adapter list, so the test
        // does not depend on the list's order.
        for (Class<?> type : chosen) clickRow(list, indexOf(activity.adapterList, type));
        // OK closes the dialog and starts the updates; the rows are added later, hence the wait
        // for three of them.
        dialog.findViewById(R.id.btn_ok).performClick();

        ViewGroup rows = activity.findViewById(R.id.ll_info);
        TestSupport.waitUntil("rows", () -> rows.getChildCount() == 3);
        assertEquals(new RPMCommand().getCommandName(activity), text(rows.getChildAt(0), R.id.tv_item_name));
        assertEquals(new SpeedCommand().getCommandName(activity), text(rows.getChildAt(1), R.id.tv_item_name));
        View speedRow = rows.getChildAt(1);
        // The value read at 10 s (35 km/h) must contain a digit; it is kept to compare against
        // after the clock moves.
        String drivingSpeed = text(speedRow, R.id.tv_item_value);
        assertTrue(drivingSpeed, drivingSpeed.matches(".*\\d.*"));

        emulator.setTime(100.0); // idling: the car stands still
        // At 100 s the cycle phase is 100, past 60, so speed() returns 0 and the row's text must
        // change from the value seen at 10 s.
        TestSupport.waitUntil("a new speed", () -> !text(speedRow, R.id.tv_item_value).equals(drivingSpeed));
        assertEquals(3, rows.getChildCount());
        // Positions are saved as a comma list with a trailing comma, such as "0,10,11,";
        // String.split drops the trailing empty piece, which leaves 3.
        assertEquals("3 chosen positions are saved", 3, Settings.getInstance(app).getSelectedParamPositions().split(",").length);
    }

    @Test
    public void freeVersionRefusesFourthParameter() throws Exception {
        TestSupport.emulatorMode();
        LiveDataActivity activity = Robolectric.buildActivity(LiveDataActivity.class).setup().get();
        ListView list = openParamsDialog(activity).findViewById(R.id.lv_params);
        // Clicks rows 1 to 4 and leaves row 0 alone; the fourth click, on row 4, is the one past
        // the limit of three.
        for (int position = 1; position <= 4; position++) clickRow(list, position);
        // Lets posted work run, so the refusal dialog fragment is committed before it is looked
        // up.
        TestSupport.idle();

        assertTrue(list.isItemChecked(3));
        assertFalse(list.isItemChecked(4));
        assertEquals(3, activity.checkedItemPositions.size());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(DefaultDialog.TAG));
    }

    @Test
    public void switchingListsKeepsTheSelectionByCommand() throws Exception {
        connectToEmulator();
        // With the car-supported list off, the dialog starts on allCommands. The first click on
        // the list-type box switches to supportedByCarCommands, and the second switches back.
        Settings.getInstance(app).setCarSupportedPidList(false);
        LiveDataActivity activity = Robolectric.buildActivity(LiveDataActivity.class).setup().get();
        Dialog dialog = openParamsDialog(activity);
        ListView list = dialog.findViewById(R.id.lv_params);
        CheckBox listType = dialog.findViewById(R.id.chb_list_type);
        // The emulated car lacks PIDs 16, 17, 1A, 1B …, so the supported list is shorter and
        // ambient air (46) and oil temperature (5C) sit at other positions there.
        String[] chosen = {"46", "5C", "16"};
        // Selections are made by PID on the full list.
        for (String pid : chosen) clickRow(list, indexOfPid(activity.adapterList, pid));

        listType.performClick();
        assertEquals(activity.supportedByCarCommands, activity.adapterList);
        // PID 16 is not among the car's PIDs, so only 46 and 5C remain, now at their positions in
        // the shorter list.
        assertSelection(activity, list, "46", "5C");

        listType.performClick();
        assertEquals(activity.allCommands, activity.adapterList);
        // Switching back restores 16 as well, which shows the selection is kept by command and not
        // by position.
        assertSelection(activity, list, chosen);
    }

    /**
     * Compares PID strings such as "46"; returns -1 when no command has that PID.
     */
    private static int indexOfPid(List<ObdCommand> list, String pid) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).getCommandPID().equals(pid)) return i;
        return -1;
    }

    /**
     * Checks that the activity's checked positions hold exactly these PIDs, in this order, and
     * that each one is also checked in the ListView.
     */
    private static void assertSelection(LiveDataActivity activity, ListView list, String... pids) {
        assertEquals(pids.length, activity.checkedItemPositions.size());
        for (int i = 0; i < pids.length; i++) {
            int position = activity.checkedItemPositions.get(i);
            assertEquals(pids[i], activity.adapterList.get(position).getCommandPID());
            assertTrue(list.isItemChecked(position));
        }
    }

    @Test
    public void emulatorModeFillsTheScreen() throws Exception {
        TestSupport.emulatorMode();
        Settings.getInstance(app).setCarSupportedPidList(false);
        // The positions index the full command list because the setting above turns the
        // car-supported list off; three positions give three rows.
        Settings.getInstance(app).setSelectedParamPositions("0,10,11,"); // voltage, RPM, speed
        LiveDataActivity activity = Robolectric.buildActivity(LiveDataActivity.class).setup().get();

        ViewGroup rows = activity.findViewById(R.id.ll_info);
        // In emulator mode values arrive without a connection; every row must show a non-empty
        // name and a non-empty value.
        TestSupport.waitUntil("rows", () -> rows.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertFalse(text(rows.getChildAt(i), R.id.tv_item_name).isEmpty());
            assertFalse(text(rows.getChildAt(i), R.id.tv_item_value).isEmpty());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartsDrawTheEmulatorValuesUpToTheFreePointLimit() throws Exception {
        connectToEmulator();
        // connectToEmulator fixed the clock at 10 s. null lets it run again from the emulator's
        // construction, so readings change between polls.
        emulator.setTime(null);
        Settings.getInstance(app).setCarSupportedPidList(false);
        Settings.getInstance(app).setSelectedParamPositionsForChart("9,10,"); // RPM, speed
        ChartsActivity activity = Robolectric.buildActivity(ChartsActivity.class).setup().get();
        TestSupport.waitUntil("the supported PIDs", () -> activity.availablePidsGotten);

        View play = activity.findViewById(R.id.img_play);
        // The play button hides while the chart records. It shows again when the chart pauses
        // itself at the point limit.
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        TestSupport.waitUntil("the pause at the point limit", () -> play.getVisibility() == View.VISIBLE); // paused by the point limit
        // Gives work still posted after the pause time to reach the chart before the data sets are
        // read.
        Thread.sleep(300);
        TestSupport.idle();

        LineChart chart = activity.findViewById(R.id.mLineChart);
        List<ILineDataSet> lines = chart.getData().getDataSets();
        assertEquals(2, lines.size());
        assertEquals(new RPMCommand().getCommandName(activity), lines.get(0).getLabel());
        int longest = 0;
        for (ILineDataSet line : lines) {
            // No line may exceed 30 entries, and the longest must reach exactly 30.
            assertTrue(line.getEntryCount() <= 30);
            longest = Math.max(longest, line.getEntryCount());
        }
        assertEquals(30, longest);
        // Emulated RPM is 780 ± 15 when standing (v < 0.5) and at least 900 + 27·v when moving, so
        // its minimum is 765, above 700.
        assertTrue(lines.get(0).getYMin() > 700); // the emulated engine runs

        // The chart is laid out and drawn by hand into a 600×400 bitmap; NATIVE graphics mode
        // makes its pixels readable.
        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 600, 400);
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int linePixels = 0; // the first line is red (line_colors[0]); the legend sits above y 17
        for (int x = 0; x < 600; x++)
            for (int y = 17; y < 400; y++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts as part of the red first line when red is above 150 and green and
                // blue are below 120; more than 100 such pixels means the line was drawn.
                if (Color.red(pixel) > 150 && Color.green(pixel) < 120 && Color.blue(pixel) < 120) linePixels++;
            }
        assertTrue("pixels of the first line: " + linePixels, linePixels > 100);
    }

    /** A chart that was not playing stays paused when the user comes back to the screen. */
    @Test
    public void chartsStayPausedAfterLeavingTheScreen() throws Exception {
        connectToEmulator();
        Settings.getInstance(app).setSelectedParamPositionsForChart("9,10,");
        ActivityController<ChartsActivity> controller = Robolectric.buildActivity(ChartsActivity.class).setup();
        TestSupport.waitUntil("the supported PIDs", () -> controller.get().availablePidsGotten);

        // Leaves and returns without ever pressing play; a visible play button means the chart did
        // not start on return.
        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.img_play).getVisibility());
    }

    /** Charts stay bound when left; left while the supported PIDs load, they load them again on return. */
    @Test
    public void chartsLoadAgainAfterLeavingDuringTheLoad() throws Exception {
        connectToEmulator();
        // "01 00" is the mode 01 supported-PID query, which the emulator answers with its bitmap.
        // slowToAnswer wraps the socket for that query so the load is still running while the
        // screen is left.
        service.setSocket(TestSupport.slowToAnswer(service.getSocket(), "01 00"));
        ActivityController<ChartsActivity> controller = Robolectric.buildActivity(ChartsActivity.class).setup();
        // Loader 1 existing shows that the query has started.
        TestSupport.waitUntil("the query", () -> controller.get().getSupportLoaderManager().getLoader(1) != null);

        controller.pause().stop().restart().resume();
        // availablePidsGotten must still become true after the load was interrupted.
        TestSupport.waitUntil("the supported PIDs", () -> controller.get().availablePidsGotten);
    }
}
