/*
 * Plots live OBD readings for user-picked parameters on one shared line chart, and pauses or
 * resumes the polling from play and pause buttons and from the activity lifecycle. initChartItems
 * builds the pick list from every known command, narrowed to the ones the protocol map reports
 * when the supported-only setting is on. The base class records the picked positions through
 * buildSelectedItems. ChartController creates the chart entries lazily on the first play after a
 * clear, and on later plays shifts each adapter's start time by the length of the pause. The
 * visibility of the pause button doubles as the playing flag that onPause reads, and pausedAt is
 * shared between onClick, onPause and resumeCharts.
 */
package com.obmeren.obd.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elm.scan.obd.arny.R;
import com.github.mikephil.charting.charts.LineChart;
import com.obmeren.obd.adapter.ChartAdapter;
import com.obmeren.obd.chart.ChartConfigurator;
import com.obmeren.obd.core.commands.ObdParameter;
import com.obmeren.obd.core.commands.RunTimeCommand;
import com.obmeren.obd.core.commands.control.MafCommand;
import com.obmeren.obd.core.commands.diagnostic.TimeSinceClearedCommand;
import com.obmeren.obd.core.commands.diagnostic.TimeWithMilCommand;
import com.obmeren.obd.core.commands.engine.AbsoluteLoadCommand;
import com.obmeren.obd.core.commands.engine.AcceleratorPedalCommand;
import com.obmeren.obd.core.commands.engine.EngineLoadCommand;
import com.obmeren.obd.core.commands.engine.EngineTorqueCommand;
import com.obmeren.obd.core.commands.engine.RelativeThrottleCommand;
import com.obmeren.obd.core.commands.engine.ThrottleCommand;
import com.obmeren.obd.core.commands.engine.TimingAdvanceCommand;
import com.obmeren.obd.core.commands.fuel.CatalystTemperatureCommand;
import com.obmeren.obd.core.commands.fuel.CommandedEgrCommand;
import com.obmeren.obd.core.commands.fuel.EgrErrorCommand;
import com.obmeren.obd.core.commands.fuel.EvapPurgeCommand;
import com.obmeren.obd.core.commands.fuel.FuelLevelCommand;
import com.obmeren.obd.core.commands.fuel.FuelRateCommand;
import com.obmeren.obd.core.commands.fuel.FuelTrimCommand;
import com.obmeren.obd.core.commands.oxygen.OxygenSensorTrimCommand;
import com.obmeren.obd.core.commands.oxygen.OxygenSensorVoltageCommand;
import com.obmeren.obd.core.commands.oxygen.WideRangeCurrentCommand;
import com.obmeren.obd.core.commands.oxygen.WideRangeCurrentRatioCommand;
import com.obmeren.obd.core.commands.oxygen.WideRangeVoltageCommand;
import com.obmeren.obd.core.commands.oxygen.WideRangeVoltageRatioCommand;
import com.obmeren.obd.core.commands.pressure.BarometricPressureCommand;
import com.obmeren.obd.core.commands.pressure.FuelPressureCommand;
import com.obmeren.obd.core.commands.pressure.FuelRailGaugePressureCommand;
import com.obmeren.obd.core.commands.pressure.FuelRailPressureCommand;
import com.obmeren.obd.core.commands.pressure.IntakeManifoldPressureCommand;
import com.obmeren.obd.core.commands.temperature.AmbientAirTemperatureCommand;
import com.obmeren.obd.core.commands.temperature.CoolantTemperatureCommand;
import com.obmeren.obd.core.commands.temperature.IntakeAirTemperatureCommand;
import com.obmeren.obd.core.enums.BankSensor;
import com.obmeren.obd.core.enums.FuelTrim;
import com.obmeren.obd.core.enums.OxygenSensor;
import com.obmeren.obd.core.enums.WideRangeCurrentSensor;
import com.obmeren.obd.core.enums.WideRangeVoltageSensor;
import com.obmeren.obd.service.CommandEntry;
import com.obmeren.obd.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ChartsActivity extends BaseParameterActivity implements View.OnClickListener {
    private Button paramListButton;
    private ImageView playButton;
    private ImageView pauseButton;
    /**
     * Hint shown after the parameter list opens and hidden again once play is pressed.
     */
    private TextView pressStartText;

    /**
     * Used in onPause to tell a screen-off pause from a plain switch to another app.
     */
    private PowerManager powerManager;
    /**
     * Both flags are written only in onPause and read only in onRestart.
     */
    private boolean wasScreenOn;
    private boolean wasPlaying;

    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * activity; the same handler is passed to every CommandEntry made in createChartItems.
     */
    private Handler handler = new Handler();
    /**
     * Created in onCreate; its maxSamples initializer calls isFastSampling, which reads
     * AppSettings with this activity as the context.
     */
    private ChartController chartController;

    /**
     * Wall-clock ms of the last pause, set by the pause click, by the parameter list click that
     * falls through to it, and by onPause when the charts were playing.
     */
    private long pausedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        chartController = new ChartController();
    }

    @Override
    protected void onDestroy() {
        // Calls the base class's onServiceStopped directly, because this class overrides it with
        // an empty body that would otherwise swallow the call.
        super.onServiceStopped();
        super.onDestroy();
    }

    /**
     * Elapsed ms since pausedAt; for example, paused at 5000 and asked at 8000 gives 3000. The
     * value only has meaning after a pause has set pausedAt.
     */
    private long getPausedDuration() {
        return getCurrentTime() - pausedAt;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Handed to every ChartAdapter. When an adapter calls onDataUpdated, this drops the entry list
     * and stops polling, so the next play rebuilds the entries from selectedPositions and starts
     * fresh commands instead of shifting start times.
     */
    private ChartUpdateListener chartUpdateListener = new ChartUpdateListener() {
        @Override
        public void onDataUpdated() {
            chartController.clearItems();
            chartController.pauseCharts();
        }
    };

    /**
     * Empty, so a service stop reported to this activity runs none of the base handling; onDestroy
     * still reaches the base version through super.
     */
    @Override
    protected void onServiceStopped() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // remember whether the screen was on, so charts resume only after a plain app switch
        wasScreenOn = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && powerManager.isInteractive())
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && powerManager.isScreenOn());

        // The charts always pause when the activity leaves the foreground, whether or not the
        // screen stays on. Only charts that were playing resume on return.
        wasPlaying = pauseButton.getVisibility() == View.VISIBLE;
        // pauseCharts swaps the buttons back to play, so wasPlaying has to be read from the pause
        // button before this call; read afterwards, it would always be false.
        chartController.pauseCharts();

        // Recorded so resumeCharts can shift each adapter's start time by the length of the pause.
        // An earlier manual pause keeps its own start.
        if (wasPlaying)
            pausedAt = getCurrentTime();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resumes only if the screen was on and the charts playing at pause time. Otherwise the
        // charts stay paused until play is pressed.
        if (wasScreenOn && wasPlaying)
            chartController.resumeCharts();
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_chart;
    }

    @Override
    public String getScreenId() {
        return "CHARTS";
    }

    @Override
    public int getGridRows() {
        return 5;
    }

    @Override
    public int getGridColumns() {
        return 2;
    }

    @Override
    public String getProtocolName() {
        // Read and written through AppSettings, so the protocol name lives beyond this activity
        // instead of in a field here.
        return AppSettings.getInstance(getApplicationContext()).getProtocolName();
    }

    @Override
    public void setProtocolName(String obdProtocol) {
        AppSettings.getInstance(getApplicationContext()).setProtocolName(obdProtocol);
    }

    @Override
    protected void initChartItems(Map<String, Boolean> protocolCommandMap) {
        // MAF is the only required parameter: it heads the full list and always ends up in the
        // supported list, whatever the protocol map says.
        Collections.addAll(requiredParameters,
                new MafCommand()
        );

        // Required entries go in first, so with the full list position 0 is MafCommand and
        // position 1 is ThrottleCommand; selectedPositions index into whichever list is copied
        // into parameters.
        allParameters.addAll(requiredParameters);
        Collections.addAll(allParameters,
                new ThrottleCommand(),
                new CoolantTemperatureCommand(),
                new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_1),
                new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_1),
                new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_2),
                new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_2),
                new FuelPressureCommand(),
                new IntakeManifoldPressureCommand(),
                new EngineLoadCommand(),
                new RunTimeCommand(),
                new TimingAdvanceCommand(),
                new IntakeAirTemperatureCommand(),
                new EngineTorqueCommand(),
                new RelativeThrottleCommand(),
                new OxygenSensorVoltageCommand(OxygenSensor.SENSOR_1),
                new OxygenSensorTrimCommand(OxygenSensor.SENSOR_1),
                new OxygenSensorVoltageCommand(OxygenSensor.SENSOR_2),
                new OxygenSensorTrimCommand(OxygenSensor.SENSOR_2),
                new OxygenSensorVoltageCommand(OxygenSensor.SENSOR_3),
                new OxygenSensorTrimCommand(OxygenSensor.SENSOR_3),
                new OxygenSensorVoltageCommand(OxygenSensor.SENSOR_4),
                new OxygenSensorTrimCommand(OxygenSensor.SENSOR_4),
                new OxygenSensorVoltageCommand(OxygenSensor.SENSOR_5),
                new OxygenSensorTrimCommand(OxygenSensor.SENSOR_5),
                new OxygenSensorVoltageCommand(OxygenSensor.SENSOR_6),
                new OxygenSensorTrimCommand(OxygenSensor.SENSOR_6),
                new OxygenSensorVoltageCommand(OxygenSensor.SENSOR_7),
                new OxygenSensorTrimCommand(OxygenSensor.SENSOR_7),
                new OxygenSensorVoltageCommand(OxygenSensor.SENSOR_8),
                new OxygenSensorTrimCommand(OxygenSensor.SENSOR_8),
                new FuelRailPressureCommand(),
                new FuelRailGaugePressureCommand(),
                new WideRangeVoltageRatioCommand(WideRangeVoltageSensor.SENSOR_1),
                new WideRangeVoltageCommand(WideRangeVoltageSensor.SENSOR_1),
                new WideRangeVoltageRatioCommand(WideRangeVoltageSensor.SENSOR_2),
                new WideRangeVoltageCommand(WideRangeVoltageSensor.SENSOR_2),
                new WideRangeVoltageRatioCommand(WideRangeVoltageSensor.SENSOR_3),
                new WideRangeVoltageCommand(WideRangeVoltageSensor.SENSOR_3),
                new WideRangeVoltageRatioCommand(WideRangeVoltageSensor.SENSOR_4),
                new WideRangeVoltageCommand(WideRangeVoltageSensor.SENSOR_4),
                new WideRangeVoltageRatioCommand(WideRangeVoltageSensor.SENSOR_5),
                new WideRangeVoltageCommand(WideRangeVoltageSensor.SENSOR_5),
                new WideRangeVoltageRatioCommand(WideRangeVoltageSensor.SENSOR_6),
                new WideRangeVoltageCommand(WideRangeVoltageSensor.SENSOR_6),
                new WideRangeVoltageRatioCommand(WideRangeVoltageSensor.SENSOR_7),
                new WideRangeVoltageCommand(WideRangeVoltageSensor.SENSOR_7),
                new WideRangeVoltageRatioCommand(WideRangeVoltageSensor.SENSOR_8),
                new WideRangeVoltageCommand(WideRangeVoltageSensor.SENSOR_8),
                new CommandedEgrCommand(),
                new EgrErrorCommand(),
                new EvapPurgeCommand(),
                new FuelLevelCommand(),
                new BarometricPressureCommand(),
                new WideRangeCurrentRatioCommand(WideRangeCurrentSensor.SENSOR_1),
                new WideRangeCurrentCommand(WideRangeCurrentSensor.SENSOR_1),
                new WideRangeCurrentRatioCommand(WideRangeCurrentSensor.SENSOR_2),
                new WideRangeCurrentCommand(WideRangeCurrentSensor.SENSOR_2),
                new WideRangeCurrentRatioCommand(WideRangeCurrentSensor.SENSOR_3),
                new WideRangeCurrentCommand(WideRangeCurrentSensor.SENSOR_3),
                new WideRangeCurrentRatioCommand(WideRangeCurrentSensor.SENSOR_4),
                new WideRangeCurrentCommand(WideRangeCurrentSensor.SENSOR_4),
                new WideRangeCurrentRatioCommand(WideRangeCurrentSensor.SENSOR_5),
                new WideRangeCurrentCommand(WideRangeCurrentSensor.SENSOR_5),
                new WideRangeCurrentRatioCommand(WideRangeCurrentSensor.SENSOR_6),
                new WideRangeCurrentCommand(WideRangeCurrentSensor.SENSOR_6),
                new WideRangeCurrentRatioCommand(WideRangeCurrentSensor.SENSOR_7),
                new WideRangeCurrentCommand(WideRangeCurrentSensor.SENSOR_7),
                new WideRangeCurrentRatioCommand(WideRangeCurrentSensor.SENSOR_8),
                new WideRangeCurrentCommand(WideRangeCurrentSensor.SENSOR_8),
                new CatalystTemperatureCommand(BankSensor.BANK_1_SENSOR_1),
                new CatalystTemperatureCommand(BankSensor.BANK_2_SENSOR_1),
                new CatalystTemperatureCommand(BankSensor.BANK_1_SENSOR_2),
                new CatalystTemperatureCommand(BankSensor.BANK_2_SENSOR_2),
                new AmbientAirTemperatureCommand(),
                new AbsoluteLoadCommand(),
                new AcceleratorPedalCommand(),
                new TimeWithMilCommand(),
                new TimeSinceClearedCommand(),
                new FuelRateCommand()
        );

        // The supported list also starts with the required entries, then keeps the other commands
        // in their allParameters order, so its positions depend on what the protocol reports.
        supportedParameters.addAll(requiredParameters);
        for (ObdParameter cmd : allParameters) {
            String cmdName = cmd.getName();
            // The containsKey check keeps a missing key from unboxing a null Boolean, which would
            // throw. Absent and false keys both leave the command out.
            // The required parameters are already in the list.
            if (!requiredParameters.contains(cmd) && protocolCommandMap.containsKey(cmdName) && protocolCommandMap.get(cmdName))
                supportedParameters.add(cmd);
        }

        // Fills parameters only when it is empty, so an existing list keeps its contents and
        // positions; the supported-only setting picks which list is copied.
        if (parameters.isEmpty())
            parameters.addAll(AppSettings.getInstance(getApplicationContext()).isSupportedOnly() ? supportedParameters : allParameters);
    }

    @Override
    protected boolean isFastSampling() {
        // Also sets the sample cap in ChartController (30 with fast sampling, 10000 otherwise),
        // read once when the controller is built in onCreate.
        return AppSettings.getInstance(this).isFastSampling();
    }

    @Override
    public List<CommandEntry> buildSelectedItems(List<Integer> selectedIds) {
        // Only records the positions. The entries themselves are built later by resumeCharts, so
        // this returns whatever list ChartController holds now, which is empty after a clear.
        this.selectedPositions = selectedIds;

        return chartController.getItems();
    }

    @Override
    void initViews() {
        // container is a base-class field: createChartItems inflates the chart layout against it,
        // and the parameter list click clears it.
        container = findViewById(R.id.rel_container);
        pressStartText = findViewById(R.id.tv_press_start);
        playButton = findViewById(R.id.img_play);
        pauseButton = findViewById(R.id.img_pause);
        paramListButton = findViewById(R.id.btn_show_param_list);

        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        paramListButton.setOnClickListener(this);

        // Play is shown at start, and chart entries are built only once it is pressed.
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Callback from ChartAdapter into this activity; chartUpdateListener is its only
     * implementation here.
     */
    public interface ChartUpdateListener {
        void onDataUpdated();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opening the list throws away the current chart entries, so the next play goes
            // through createChartItems with the new selection.
            case R.id.btn_show_param_list:
                showParameterList();
                pressStartText.setVisibility(View.VISIBLE);
                clearContainer();
                chartController.clearItems();
                // falls through: opening the parameter list also pauses the charts
            case R.id.img_pause:
                chartController.pauseCharts();
                // Timestamp that resumeCharts uses to shift start times; after the parameter list
                // path the entries are cleared, so the next play rebuilds them and does not read
                // it.
                pausedAt = getCurrentTime();
                break;
            case R.id.img_play:
                // Hides the hint; resumeCharts then either builds new entries or continues the
                // existing ones.
                pressStartText.setVisibility(View.GONE);
                chartController.resumeCharts();
                break;
        }
    }

    /**
     * Owns the chart entries and the play and pause transitions, reaching the activity's views,
     * service and base-class lists through ChartsActivity.this.
     */
    private class ChartController {
        private List<CommandEntry> chartItems = new ArrayList<>();
        /**
         * Replaced on each createChartItems call.
         */
        private LineChart chart;
        /**
         * Sample cap passed to each adapter, fixed when the controller is built.
         */
        private final int maxSamples = isFastSampling() ? 30 : 10000;

        /**
         * Inflates one chart layout and configures one LineChart. Each selected position gets its
         * own ChartAdapter, but all adapters receive the same root view and configurator.
         */
        private List<CommandEntry> createChartItems() {
            // This local list shadows the field; resumeCharts assigns the result to the field.
            List<CommandEntry> chartItems = new ArrayList<>();

            View chartRootView = LayoutInflater.from(ChartsActivity.this)
                    .inflate(R.layout.charts, container, false);

            chart = chartRootView.findViewById(R.id.mLineChart);
            ChartConfigurator chartConfigurator = new ChartConfigurator(chart);
            chartConfigurator.init(ChartsActivity.this);

            for (Integer parameterPosition : selectedPositions) {
                // Positions past the end of parameters are skipped: with 10 parameters, a stored
                // position 12 gives no entry, so the result can be shorter than the selection or
                // empty.
                if (parameterPosition < parameters.size()) {
                    ObdParameter item = parameters.get(parameterPosition);

                    // The adapter gets its position and maxSamples, and reports back through
                    // chartUpdateListener.
                    CommandEntry commandEntry = new CommandEntry(
                            ChartsActivity.this,
                            item, handler,
                            new ChartAdapter(
                                    getApplicationContext(),
                                    R.layout.charts,
                                    container,
                                    chartRootView,
                                    parameterPosition,
                                    chartConfigurator,
                                    maxSamples,
                                    chartUpdateListener));

                    chartItems.add(commandEntry);
                }
            }

            return chartItems;
        }

        /**
         * Shows play and hides pause, which onPause reads as not playing. Commands stop only when
         * the service is bound; otherwise only the buttons change.
         */
        private void pauseCharts() {
            ChartsActivity.this.playButton.setVisibility(View.VISIBLE);
            ChartsActivity.this.pauseButton.setVisibility(View.GONE);
            if (ChartsActivity.this.isServiceBound)
                ChartsActivity.this.obdService.stopCommands();
        }

        void clearItems() {
            // A new list rather than clear(), so a list handed out earlier by getItems keeps its
            // old entries; resumeCharts treats the now-empty field as the signal to rebuild.
            chartItems = new ArrayList<>();
        }

        void resumeCharts() {
            ChartsActivity.this.pauseButton.setVisibility(View.VISIBLE);
            ChartsActivity.this.playButton.setVisibility(View.GONE);

            // An empty list means nothing has been built since the last clear, so entries are
            // created and their commands started from scratch. If no position is valid, the list
            // stays empty and the next play tries again.
            if (chartItems.isEmpty()) {
                chartItems = createChartItems();
                startCommands();
            } else {
                // shift the time base by the length of the pause
                for (CommandEntry entry : chartItems) {
                    // The cast holds because createChartItems builds every entry with a
                    // ChartAdapter.
                    ChartAdapter adapter = (ChartAdapter) entry.getAdapter();
                    // For example, a start of 1000 that was paused at 5000 and resumed at 8000
                    // gives a 3000 ms pause and a new start of 4000.
                    adapter.setStartTime(adapter.getStartTime() + getPausedDuration());
                }

                // The existing entries are passed back as they are, keeping their adapters.
                resumeCommands(chartItems);
            }
        }

        List<CommandEntry> getItems() {
            // Returns the live list, not a copy.
            return chartItems;
        }
    }
}
