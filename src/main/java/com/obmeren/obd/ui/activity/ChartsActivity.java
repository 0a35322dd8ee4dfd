/*
 * Builds the list of OBD parameters this screen can chart, lets the user check some of them, and
 * plots their live values on one shared line chart with play and pause buttons.
 * createLiveDataCommandList fills adapterList, and checked positions index into it. When play is
 * first pressed, ChartStateHelper inflates a chart layout and wraps each checked command with its
 * own ChartAdapter, all drawing through one LinearChartManager, then starts the service producer.
 * Pause stops the producer and stores the wall-clock time, so a later play can shift each
 * adapter's start time by the pause length. When an adapter reports drawing finished, the wrapper
 * list is emptied and the chart paused, so the next play builds a fresh chart.
 */
package com.obmeren.obd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.obmeren.obd.R;
import com.obmeren.obd.chart.LinearChartManager;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.SpeedCommand;
import com.obmeren.obd.obdcommands.commands.control.EquivalentRatioCommand;
import com.obmeren.obd.obdcommands.commands.control.ModuleVoltageCommand;
import com.obmeren.obd.obdcommands.commands.engine.AbsoluteLoadCommand;
import com.obmeren.obd.obdcommands.commands.engine.LoadCommand;
import com.obmeren.obd.obdcommands.commands.engine.MassAirFlowCommand;
import com.obmeren.obd.obdcommands.commands.engine.OilTempCommand;
import com.obmeren.obd.obdcommands.commands.engine.RPMCommand;
import com.obmeren.obd.obdcommands.commands.engine.ThrottlePositionCommand;
import com.obmeren.obd.obdcommands.commands.engine.TimingAdvanceCommand;
import com.obmeren.obd.obdcommands.commands.fuel.CatalystTemperatureCommand;
import com.obmeren.obd.obdcommands.commands.fuel.CommandedAirFuelRatioCommand;
import com.obmeren.obd.obdcommands.commands.fuel.CommandedEgrCommand;
import com.obmeren.obd.obdcommands.commands.fuel.CommandedEvaporativePurgeCommand;
import com.obmeren.obd.obdcommands.commands.fuel.EgrErrorCommand;
import com.obmeren.obd.obdcommands.commands.fuel.EvapSystemVaporPressureCommand;
import com.obmeren.obd.obdcommands.commands.fuel.FuelTrimCommand;
import com.obmeren.obd.obdcommands.commands.oxygen.OxygenSensor15Command_ShortTermFuelTrim;
import com.obmeren.obd.obdcommands.commands.oxygen.OxygenSensor15Command_Voltage;
import com.obmeren.obd.obdcommands.commands.oxygen.OxygenSensor24Command_FuelAirRatio;
import com.obmeren.obd.obdcommands.commands.oxygen.OxygenSensor24Command_Voltage;
import com.obmeren.obd.obdcommands.commands.oxygen.OxygenSensor34Command_Current;
import com.obmeren.obd.obdcommands.commands.oxygen.OxygenSensor34Command_FuelAirRatio;
import com.obmeren.obd.obdcommands.commands.pressure.BarometricPressureCommand;
import com.obmeren.obd.obdcommands.commands.pressure.FuelPressureCommand;
import com.obmeren.obd.obdcommands.commands.pressure.FuelRailPressure22Command;
import com.obmeren.obd.obdcommands.commands.pressure.FuelRailPressureCommand;
import com.obmeren.obd.obdcommands.commands.pressure.IntakeManifoldPressureCommand;
import com.obmeren.obd.obdcommands.commands.protocol.ObdVoltageCommand;
import com.obmeren.obd.obdcommands.commands.temperature.AirIntakeTemperatureCommand;
import com.obmeren.obd.obdcommands.commands.temperature.AmbientAirTemperatureCommand;
import com.obmeren.obd.obdcommands.commands.temperature.EngineCoolantTemperatureCommand;
import com.obmeren.obd.obdcommands.enums.CatalystTemperature;
import com.obmeren.obd.obdcommands.enums.FuelTrim;
import com.obmeren.obd.obdcommands.enums.OxygenSensor15_1B;
import com.obmeren.obd.obdcommands.enums.OxygenSensor24_2B;
import com.obmeren.obd.obdcommands.enums.OxygenSensor34_3B;
import com.obmeren.obd.service.UiObdCommandWrapper;
import com.obmeren.obd.ui.adapter.ChartAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ChartsActivity extends BaseCommandListActivity implements View.OnClickListener {
    /**
     * Passed, through ChartStateHelper.countPointForChart, to every ChartAdapter as its point
     * limit; the free or full value is chosen once when the helper is built.
     */
    private final int MAX_COUNT_POINT_FREE = 30;  // for free app
    private final int MAX_COUNT_POINT_FULL = 10_000; // for pro version
    private ChartStateHelper chartState;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, and each UiObdCommandWrapper gets this same handler.
     */
    private Handler mHandler = new Handler();
    private Button btnParamList;
    private ImageView imgPlay, btnPause;
    private TextView tvPressStart;
    /**
     * Wall-clock milliseconds at the last pause; getPauseTime subtracts it from the current time
     * when play resumes an existing chart.
     */
    private long pauseTimeStart;
    /**
     * Reads chartState only when called, by which point onCreate has assigned it. Emptying the
     * list before pausing means the next play takes the build branch instead of resuming finished
     * adapters.
     */
    private DrawListener drawListener = new DrawListener() {
        @Override
        public void onDrawFinished() {
            chartState.clearCmndList();
            chartState.pause();
        }
    };
    private PowerManager powerManager;
    /**
     * Snapshot taken in onPause and read in onRestart to decide whether to resume.
     */
    private boolean isScreenOn;
    private boolean isPlaying;

    @Override
    public String getSelectedParamPositions() {
        // Chart selections are kept under their own setting, separate from other screens'
        // selections.
        return Settings.getInstance(getApplicationContext()).getSelectedParamPositionsForChart();
    }

    @Override
    public void setSelectedParamPositions(String positions) {
        Settings.getInstance(getApplicationContext()).setSelectedParamPositionsForChart(positions);
    }

    @Override
    protected void createLiveDataCommandList(Map<String, Boolean> mapSupportedCmnd) {

        // The adapter voltage command is added to the adapter list, the full catalogue and,
        // further down, to the car-supported list without any check against the supported-PID map.
        Collections.addAll(obdAdapterCommands, new ObdVoltageCommand());
        allCommands.addAll(obdAdapterCommands);

        // Array order fixes each command's index in allCommands, after the adapter commands.
        // Checked positions index adapterList, so inserting or reordering entries changes which
        // parameter a stored position selects.
        ObdCommand[] paramCommands = {
                new LoadCommand(),

                new EngineCoolantTemperatureCommand(),
                new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_1),
                new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_1),
                new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_2),
                new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_2),

                // Pressure
                new FuelPressureCommand(),
                new IntakeManifoldPressureCommand(),

                // Engine
                new RPMCommand(),
                new SpeedCommand(),
                new TimingAdvanceCommand(),

                // Temperature
                new AirIntakeTemperatureCommand(),

                // Engine
                new MassAirFlowCommand(),

                new ThrottlePositionCommand(),

                // Oxygen
                new OxygenSensor15Command_Voltage(OxygenSensor15_1B.SENSOR_1),
                new OxygenSensor15Command_ShortTermFuelTrim(OxygenSensor15_1B.SENSOR_1),
                new OxygenSensor15Command_Voltage(OxygenSensor15_1B.SENSOR_2),
                new OxygenSensor15Command_ShortTermFuelTrim(OxygenSensor15_1B.SENSOR_2),
                new OxygenSensor15Command_Voltage(OxygenSensor15_1B.SENSOR_3),
                new OxygenSensor15Command_ShortTermFuelTrim(OxygenSensor15_1B.SENSOR_3),
                new OxygenSensor15Command_Voltage(OxygenSensor15_1B.SENSOR_4),
                new OxygenSensor15Command_ShortTermFuelTrim(OxygenSensor15_1B.SENSOR_4),

                new OxygenSensor15Command_Voltage(OxygenSensor15_1B.SENSOR_5),
                new OxygenSensor15Command_ShortTermFuelTrim(OxygenSensor15_1B.SENSOR_5),
                new OxygenSensor15Command_Voltage(OxygenSensor15_1B.SENSOR_6),
                new OxygenSensor15Command_ShortTermFuelTrim(OxygenSensor15_1B.SENSOR_6),
                new OxygenSensor15Command_Voltage(OxygenSensor15_1B.SENSOR_7),
                new OxygenSensor15Command_ShortTermFuelTrim(OxygenSensor15_1B.SENSOR_7),
                new OxygenSensor15Command_Voltage(OxygenSensor15_1B.SENSOR_8),
                new OxygenSensor15Command_ShortTermFuelTrim(OxygenSensor15_1B.SENSOR_8),

                new FuelRailPressure22Command(),
                new FuelRailPressureCommand(),

                new OxygenSensor24Command_Voltage(OxygenSensor24_2B.SENSOR_1),
                new OxygenSensor24Command_FuelAirRatio(OxygenSensor24_2B.SENSOR_1),
                new OxygenSensor24Command_Voltage(OxygenSensor24_2B.SENSOR_2),
                new OxygenSensor24Command_FuelAirRatio(OxygenSensor24_2B.SENSOR_2),
                new OxygenSensor24Command_Voltage(OxygenSensor24_2B.SENSOR_3),
                new OxygenSensor24Command_FuelAirRatio(OxygenSensor24_2B.SENSOR_3),
                new OxygenSensor24Command_Voltage(OxygenSensor24_2B.SENSOR_4),
                new OxygenSensor24Command_FuelAirRatio(OxygenSensor24_2B.SENSOR_4),

                new OxygenSensor24Command_Voltage(OxygenSensor24_2B.SENSOR_5),
                new OxygenSensor24Command_FuelAirRatio(OxygenSensor24_2B.SENSOR_5),
                new OxygenSensor24Command_Voltage(OxygenSensor24_2B.SENSOR_6),
                new OxygenSensor24Command_FuelAirRatio(OxygenSensor24_2B.SENSOR_6),
                new OxygenSensor24Command_Voltage(OxygenSensor24_2B.SENSOR_7),
                new OxygenSensor24Command_FuelAirRatio(OxygenSensor24_2B.SENSOR_7),
                new OxygenSensor24Command_Voltage(OxygenSensor24_2B.SENSOR_8),
                new OxygenSensor24Command_FuelAirRatio(OxygenSensor24_2B.SENSOR_8),

                // Fuel
                new CommandedEgrCommand(),
                new EgrErrorCommand(),
                new CommandedEvaporativePurgeCommand(),

                // Fuel
                new EvapSystemVaporPressureCommand(),

                // Pressure
                new BarometricPressureCommand(),

                new OxygenSensor34Command_Current(OxygenSensor34_3B.SENSOR_1),
                new OxygenSensor34Command_FuelAirRatio(OxygenSensor34_3B.SENSOR_1),
                new OxygenSensor34Command_Current(OxygenSensor34_3B.SENSOR_2),
                new OxygenSensor34Command_FuelAirRatio(OxygenSensor34_3B.SENSOR_2),
                new OxygenSensor34Command_Current(OxygenSensor34_3B.SENSOR_3),
                new OxygenSensor34Command_FuelAirRatio(OxygenSensor34_3B.SENSOR_3),
                new OxygenSensor34Command_Current(OxygenSensor34_3B.SENSOR_4),
                new OxygenSensor34Command_FuelAirRatio(OxygenSensor34_3B.SENSOR_4),

                new OxygenSensor34Command_Current(OxygenSensor34_3B.SENSOR_5),
                new OxygenSensor34Command_FuelAirRatio(OxygenSensor34_3B.SENSOR_5),
                new OxygenSensor34Command_Current(OxygenSensor34_3B.SENSOR_6),
                new OxygenSensor34Command_FuelAirRatio(OxygenSensor34_3B.SENSOR_6),
                new OxygenSensor34Command_Current(OxygenSensor34_3B.SENSOR_7),
                new OxygenSensor34Command_FuelAirRatio(OxygenSensor34_3B.SENSOR_7),
                new OxygenSensor34Command_Current(OxygenSensor34_3B.SENSOR_8),
                new OxygenSensor34Command_FuelAirRatio(OxygenSensor34_3B.SENSOR_8),

                // Temperature
                new CatalystTemperatureCommand(CatalystTemperature.BANK_1_SENSOR_1),
                new CatalystTemperatureCommand(CatalystTemperature.BANK_2_SENSOR_1),
                new CatalystTemperatureCommand(CatalystTemperature.BANK_1_SENSOR_2),
                new CatalystTemperatureCommand(CatalystTemperature.BANK_2_SENSOR_2),

                // Temperature
                new AmbientAirTemperatureCommand(),

                new OilTempCommand(),

                new AbsoluteLoadCommand(),
                new EquivalentRatioCommand(),
                new ModuleVoltageCommand(),

                new CommandedAirFuelRatioCommand(),
        };
        Collections.addAll(allCommands, paramCommands);
        supportedByCarCommands.addAll(obdAdapterCommands);
        // A command counts as supported only when its PID is a key in the map with value true; a
        // missing key or false leaves it out. The containsKey check comes first, so get never
        // returns null into the boolean test.
        for (ObdCommand cmnd : allCommands)

            if (mapSupportedCmnd.containsKey(cmnd.getCommandPID()) && mapSupportedCmnd.get(cmnd.getCommandPID())) {
                supportedByCarCommands.add(cmnd);
            }
        // Filled only while empty, so repeated calls do not append a second copy. With the setting
        // on and only the RPM and speed PIDs mapped to true, the list holds the voltage command,
        // RPM and speed, in catalogue order.
        if (adapterList.isEmpty())
            if (Settings.getInstance(getApplicationContext()).isPidListSupportedByCar())
                adapterList.addAll(supportedByCarCommands);
            else
                adapterList.addAll(allCommands);
    }

    @Override
    void initViews() {
        viewContainer = findViewById(R.id.rel_container);
        tvPressStart = findViewById(R.id.tv_press_start);
        imgPlay = findViewById(R.id.img_play);
        btnPause = findViewById(R.id.img_pause);
        btnParamList = findViewById(R.id.btn_show_param_list);

        imgPlay.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnParamList.setOnClickListener(this);
        imgPlay.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed by onPause to check whether the screen was on.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Built after super.onCreate. Its field initializer calls isFreeApp, so the point limit is
        // read from Settings once per activity instance.
        chartState = new ChartStateHelper();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Records whether the screen was on and the chart playing when the activity paused.
        // onRestart resumes only in that case, so a chart paused by the screen turning off or by
        // the user stays paused after returning. For a playing chart pauseTimeStart covers the
        // whole time away, and play uses it to shift start times; an earlier pause start is kept.
        isScreenOn = powerManager.isInteractive();
        isPlaying = btnPause.getVisibility() == View.VISIBLE;
        chartState.pause();
        if (isPlaying) pauseTimeStart = getTime();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // With a non-empty wrapper list, play shifts start times by the time since pauseTimeStart.
        // If a finished drawing emptied the list meanwhile, play builds a new chart instead.
        if (isScreenOn && isPlaying) chartState.play();
    }

    @Override
    protected void onDestroy() {
        // This class's own doUnbindService is empty, so the explicit super call is what reaches
        // the base class's unbinding.
        super.doUnbindService();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The parameter-list button drops the current wrappers, so the next play builds a chart
        // for the new selection. It then shares the pause branch, which stops the producer and
        // records the pause time.
        switch (v.getId()) {
            case R.id.btn_show_param_list:
                cleanCurrentInfo();
                tvPressStart.setVisibility(View.VISIBLE);
                showCommandListDialog();
                chartState.clearCmndList();
                // falls through to pause

            case R.id.img_pause:
                chartState.pause();
                // Gives play the reference point for shifting start times when it resumes.
                pauseTimeStart = getTime();
                break;

            case R.id.img_play:
                // Hides the hint shown when the parameter list was opened.
                tvPressStart.setVisibility(View.GONE);
                chartState.play();

                break;
        }
    }

    /**
     * Holds the wrappers for the chart now shown. An empty list means no chart is built yet and
     * the next play creates one.
     */
    private class ChartStateHelper {
        private List<UiObdCommandWrapper> cmndList = new ArrayList<>();
        private final int countPointForChart = isFreeApp() ? MAX_COUNT_POINT_FREE : MAX_COUNT_POINT_FULL;
        private LineChart lineChart;

        void play() {
            btnPause.setVisibility(View.VISIBLE);
            imgPlay.setVisibility(View.GONE);

            // Empty list: inflate a new chart and start the producer with no list argument.
            // Otherwise the existing wrappers are resumed and passed to the producer directly.
            if (cmndList.isEmpty()) {
                cmndList = createUiObdCmndWrapperList();

                startServiceProducer();
            } else {
                for (UiObdCommandWrapper uiCmndWrapper : cmndList) {
                    // прибавляет продолжительность паузы
                    ChartAdapter chartAdapter = (ChartAdapter) uiCmndWrapper.getAdapter();
                    // Example: start time 10000, paused at 50000 and resumed at 53000 gives 13000,
                    // so the 3000 ms gap is not counted as elapsed chart time.
                    chartAdapter.setStartTime(chartAdapter.getStartTime() + getPauseTime());
                }
                startServiceProducer(cmndList);
            }
        }

        /**
         * Only hides and shows buttons and stops the producer; the wrappers and their start times
         * are kept for resuming.
         */
        private void pause() {
            imgPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.GONE);

            // The service is only used while the bound flag is set; when it is unbound there is no
            // producer call.
            if (isServiceBound) {
                service.stopProducer();
            }
        }

        void clearCmndList() {
            // Replaces the list rather than clearing it, so a list returned earlier by getCmndList
            // keeps its contents.
            cmndList = new ArrayList<>();
        }

        private List<UiObdCommandWrapper> createUiObdCmndWrapperList() {
            List<UiObdCommandWrapper> wrapperList = new ArrayList<>();

            // Inflated with the container for layout parameters but not attached here; the
            // container and the layout are both handed to each ChartAdapter.
            View layout = LayoutInflater.from(ChartsActivity.this).inflate(R.layout.charts, viewContainer, false);

            lineChart = layout.findViewById(R.id.mLineChart);
            // One manager for all adapters, so every selected parameter draws into the same
            // LineChart with the style set on the next line.
            LinearChartManager linearChartManager = new LinearChartManager(lineChart);
            linearChartManager.setStyleParamsToChart(ChartsActivity.this);

            for (Integer position : checkedItemPositions) {
                // Positions beyond the current list are skipped. Example: with three entries and
                // checked positions 1 and 5, only position 1 gets a wrapper.
                if (position < adapterList.size()) {
                    ObdCommand cmnd = adapterList.get(position);

                    ChartAdapter adapter = new ChartAdapter(getApplicationContext(), R.layout.charts, viewContainer,
                            layout, position, linearChartManager, countPointForChart, drawListener);

                    wrapperList.add(new UiObdCommandWrapper(ChartsActivity.this, cmnd, mHandler, adapter));

                }
            }
            return wrapperList;
        }

        List<UiObdCommandWrapper> getCmndList() {
            return cmndList;
        }
    }

    @Override
    public List<UiObdCommandWrapper> getUiObdCommandWrapperList(List<Integer> checkedItemPositions) {
        // Stores the positions that the next createUiObdCmndWrapperList reads. The returned list
        // stays empty until play has built a chart.
        this.checkedItemPositions = checkedItemPositions;

        return chartState.getCmndList();
    }

    @Override
    int getLayoutResId() {
        return R.layout.activity_chart;
    }

    @Override
    public int getMaxCheckedItemsFree() {
        // Free builds allow at most two parameters on the chart at once.
        return 2;
    }

    @Override
    protected boolean isFreeApp() {
        return Settings.getInstance(this).isFree();
    }

    @Override
    public int getMaxCheckedItemsFull() {
        // Full builds allow up to five parameters on the chart at once.
        return 5;
    }

    private long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds since the last recorded pause start. Before any pause, pauseTimeStart is zero,
     * so the value is the full current time.
     */
    private long getPauseTime() {
        return (getTime() - pauseTimeStart);
    }

    /**
     * Callback each ChartAdapter receives; this activity's drawListener implements it.
     */
    public interface DrawListener {
        void onDrawFinished();
    }

    @Override
    protected void doUnbindService() {

    }

    @Override
    public String getIdForCommandListMigrationPosition() {
        return "CHARTS";
    }
}
