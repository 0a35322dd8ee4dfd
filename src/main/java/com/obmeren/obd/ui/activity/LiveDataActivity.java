/*
 * Builds the live-data screen's catalogue of OBD commands and turns the user's selected positions
 * into wrappers that each report one command's result. createLiveDataCommandList fills the base
 * class's lists: adapter-side commands, the full command set, and the subset whose PIDs the
 * vehicle reports as supported. adapterList is then seeded from one of the latter two, chosen by a
 * Settings flag. getUiObdCommandWrapperList indexes into adapterList, so a selected position
 * always refers to that list's order. The stored selection and the free-mode checks come from the
 * Settings singleton.
 */
package com.obmeren.obd.ui.activity;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.obmeren.obd.R;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.SpeedCommand;
import com.obmeren.obd.obdcommands.commands.control.EquivalentRatioCommand;
import com.obmeren.obd.obdcommands.commands.control.ModuleVoltageCommand;
import com.obmeren.obd.obdcommands.commands.engine.AbsoluteLoadCommand;
import com.obmeren.obd.obdcommands.commands.engine.AuxiliaryInputStatusCommand;
import com.obmeren.obd.obdcommands.commands.engine.LoadCommand;
import com.obmeren.obd.obdcommands.commands.engine.MassAirFlowCommand;
import com.obmeren.obd.obdcommands.commands.engine.OilTempCommand;
import com.obmeren.obd.obdcommands.commands.engine.RPMCommand;
import com.obmeren.obd.obdcommands.commands.engine.RuntimeCommand;
import com.obmeren.obd.obdcommands.commands.engine.ThrottlePositionCommand;
import com.obmeren.obd.obdcommands.commands.engine.TimingAdvanceCommand;
import com.obmeren.obd.obdcommands.commands.fuel.CatalystTemperatureCommand;
import com.obmeren.obd.obdcommands.commands.fuel.CommandedAirFuelRatioCommand;
import com.obmeren.obd.obdcommands.commands.fuel.CommandedEgrCommand;
import com.obmeren.obd.obdcommands.commands.fuel.CommandedEvaporativePurgeCommand;
import com.obmeren.obd.obdcommands.commands.fuel.EgrErrorCommand;
import com.obmeren.obd.obdcommands.commands.fuel.EvapSystemVaporPressureCommand;
import com.obmeren.obd.obdcommands.commands.fuel.FindFuelTypeCommand;
import com.obmeren.obd.obdcommands.commands.fuel.FuelSystemStatusCommand;
import com.obmeren.obd.obdcommands.commands.fuel.FuelTrimCommand;
import com.obmeren.obd.obdcommands.commands.oxygen.CommandedSecondaryAirStatusCommand;
import com.obmeren.obd.obdcommands.commands.oxygen.OxygenSensor15Command;
import com.obmeren.obd.obdcommands.commands.oxygen.OxygenSensor24Command;
import com.obmeren.obd.obdcommands.commands.oxygen.OxygenSensor34Command;
import com.obmeren.obd.obdcommands.commands.oxygen.OxygenSensorsPresentIn2BanksCommand;
import com.obmeren.obd.obdcommands.commands.oxygen.OxygenSensorsPresentIn4BanksCommand;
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
import com.obmeren.obd.ui.adapter.MainItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LiveDataActivity extends BaseCommandListActivity {

    /**
     * Created when the activity is constructed, so it is bound to that thread's Looper; the one
     * instance is shared by every wrapper built below.
     */
    private Handler mHandler = new Handler();

    /**
     * Reads the selection from the Settings singleton; the setter below writes through the same
     * instance, so the two stay paired.
     */
    @Override public String getSelectedParamPositions() {
        return Settings.getInstance(getApplicationContext()).getSelectedParamPositions();
    }

    @Override public void setSelectedParamPositions(String pids) {
        Settings.getInstance(getApplicationContext()).setSelectedParamPositions(pids);
    }

    @Override void initViews() {
        // viewContainer must be assigned here before getUiObdCommandWrapperList runs, because that
        // method casts it to LinearLayout and passes it to every MainItemAdapter.
        viewContainer = findViewById(R.id.ll_info);

        findViewById(R.id.btn_show_param_list).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the base class's dialog for choosing which commands to show.
                showCommandListDialog();
            }
        });
    }

    /**
     * Maps each selected position to adapterList.get(position), keeping the order of positions.
     * Positions at or beyond the list's size are skipped without error; e.g. with 5 commands,
     * positions [0, 4, 7] give two wrappers, for indexes 0 and 4.
     */
    @Override public List<UiObdCommandWrapper> getUiObdCommandWrapperList(List<Integer> positions) {
        List<UiObdCommandWrapper> wrapperList = new ArrayList<>();
        for (Integer position : positions) {
            if (position < adapterList.size()) {
                ObdCommand cmd = adapterList.get(position);
                // Each wrapper gets its own MainItemAdapter, but all share mHandler and the same
                // ll_info container.
                wrapperList.add(new UiObdCommandWrapper(this, cmd, mHandler, new MainItemAdapter(
                        getApplicationContext(), R.layout.item_main, (LinearLayout) viewContainer)));
            }
        }
        return wrapperList;
    }

    @Override int getLayoutResId() {
        return R.layout.activity_dynamic_data;
    }

    /**
     * Rebuilds the command lists from the PID map and seeds adapterList. ObdVoltageCommand goes
     * into obdAdapterCommands first and is copied into allCommands before the vehicle commands, so
     * it sits at position 0 when adapterList is seeded from allCommands. The order of the addAll
     * call below is the order that positions index into in that case.
     */
    @Override protected void createLiveDataCommandList(Map<String, Boolean> supportedPids) {
        Collections.addAll(obdAdapterCommands, new ObdVoltageCommand());
        allCommands.addAll(obdAdapterCommands);
        Collections.addAll(allCommands, new FuelSystemStatusCommand(), new LoadCommand(),
                new EngineCoolantTemperatureCommand(), new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_1),
                new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_1), new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_2),
                new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_2), new FuelPressureCommand(),
                new IntakeManifoldPressureCommand(), new RPMCommand(), new SpeedCommand(), new TimingAdvanceCommand(),
                new AirIntakeTemperatureCommand(), new MassAirFlowCommand(), new ThrottlePositionCommand(),
                new CommandedSecondaryAirStatusCommand(), new OxygenSensorsPresentIn2BanksCommand(),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_1),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_2),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_3),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_4),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_5),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_6),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_7),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_8),
                new OxygenSensorsPresentIn4BanksCommand(), new AuxiliaryInputStatusCommand(), new RuntimeCommand(),
                new FuelRailPressure22Command(), new FuelRailPressureCommand(),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_1),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_2),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_3),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_4),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_5),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_6),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_7),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_8), new CommandedEgrCommand(), new EgrErrorCommand(),
                new CommandedEvaporativePurgeCommand(), new EvapSystemVaporPressureCommand(),
                new BarometricPressureCommand(), new OxygenSensor34Command(OxygenSensor34_3B.SENSOR_1),
                new OxygenSensor34Command(OxygenSensor34_3B.SENSOR_2),
                new OxygenSensor34Command(OxygenSensor34_3B.SENSOR_3),
                new OxygenSensor34Command(OxygenSensor34_3B.SENSOR_4),
                new OxygenSensor34Command(OxygenSensor34_3B.SENSOR_5),
                new OxygenSensor34Command(OxygenSensor34_3B.SENSOR_6),
                new OxygenSensor34Command(OxygenSensor34_3B.SENSOR_7),
                new OxygenSensor34Command(OxygenSensor34_3B.SENSOR_8),
                new CatalystTemperatureCommand(CatalystTemperature.BANK_1_SENSOR_1),
                new CatalystTemperatureCommand(CatalystTemperature.BANK_2_SENSOR_1),
                new CatalystTemperatureCommand(CatalystTemperature.BANK_1_SENSOR_2),
                new CatalystTemperatureCommand(CatalystTemperature.BANK_2_SENSOR_2),
                new AmbientAirTemperatureCommand(), new OilTempCommand(), new AbsoluteLoadCommand(),
                new EquivalentRatioCommand(), new ModuleVoltageCommand(), new CommandedAirFuelRatioCommand(),
                new FindFuelTypeCommand());
        // Adapter commands go in with no PID check and first, so in supportedByCarCommands they
        // precede every vehicle command whatever the vehicle reports.
        supportedByCarCommands.addAll(obdAdapterCommands);
        for (ObdCommand cmd : allCommands) {
            String pid = cmd.getCommandPID();
            // A PID counts as supported only if the map has it and its value is true; a PID mapped
            // to false, or absent, leaves its command out. E.g. with the map {"X": true, "Y":
            // false}, only a command whose getCommandPID() returns "X" is added.
            if (supportedPids.containsKey(pid) && supportedPids.get(pid)) {
                supportedByCarCommands.add(cmd);
            }
        }

        // adapterList is filled only while empty, so a list already present is kept as is and
        // positions saved against it keep pointing at the same commands.
        if (adapterList.isEmpty()) {
            // The Settings flag picks the source: true offers only supportedByCarCommands, false
            // offers every command in allCommands.
            if (Settings.getInstance(getApplicationContext()).isPidListSupportedByCar()) {
                adapterList.addAll(supportedByCarCommands);
            } else {
                adapterList.addAll(allCommands);
            }
        }
    }

    @Override protected boolean isFreeApp() {
        // The condition reduces to isFree() && (!filled || !unlocked), because the second branch
        // is reached only when filled is true. Free, filled and unlocked gives false; free and not
        // filled gives true; free, filled and locked gives true; not free always gives false.
        return Settings.getInstance(this).isFree() && (
                !Settings.getInstance(this).isQuestionnaireFilled() || Settings.getInstance(this)
                        .isQuestionnaireFilled() && !Settings.getInstance(this).isLiveDataUnlocked());
    }

    /**
     * Count limit for the free mode; getMaxCheckedItemsFull below gives 10 for the full mode.
     */
    @Override public int getMaxCheckedItemsFree() {
        return 3;
    }

    @Override public int getMaxCheckedItemsFull() {
        return 10;
    }

    /**
     * Returns the same constant on every call, so it serves as a stable identifier for this
     * screen's list.
     */
    @Override public String getIdForCommandListMigrationPosition() {
        return "LIVE_DATA";
    }
}
