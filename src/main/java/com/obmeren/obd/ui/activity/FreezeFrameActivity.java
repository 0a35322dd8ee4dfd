/*
 * Shows the car's freeze-frame data once the OBD service is bound. It first reads freeze-frame
 * trouble codes with one loader, and only if some exist it asks a second loader which PIDs the car
 * supports. Each supported command from a fixed catalogue is switched to mode 2. These commands,
 * headed by a freeze DTC command, are wrapped with an adapter on infoLayout and the shared
 * Handler, then handed to the service's producer. The freezeDtcGotten flag lets a later bind skip
 * both loaders and restart the producer from the already built command list, and onStop halts the
 * producer.
 */
package com.obmeren.obd.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.obmeren.obd.R;
import com.obmeren.obd.data.loader.AvailablePidsLoader;
import com.obmeren.obd.data.loader.FreezeDtcLoader;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.SpeedCommand;
import com.obmeren.obd.obdcommands.commands.control.EquivalentRatioCommand;
import com.obmeren.obd.obdcommands.commands.control.FreezeTroubleCodeCommand;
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
import com.obmeren.obd.obdcommands.commands.temperature.AirIntakeTemperatureCommand;
import com.obmeren.obd.obdcommands.commands.temperature.AmbientAirTemperatureCommand;
import com.obmeren.obd.obdcommands.commands.temperature.EngineCoolantTemperatureCommand;
import com.obmeren.obd.obdcommands.enums.CatalystTemperature;
import com.obmeren.obd.obdcommands.enums.FuelTrim;
import com.obmeren.obd.obdcommands.enums.OxygenSensor15_1B;
import com.obmeren.obd.obdcommands.enums.OxygenSensor24_2B;
import com.obmeren.obd.obdcommands.enums.OxygenSensor34_3B;
import com.obmeren.obd.obdcommands.session.Session;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.service.UiObdCommandWrapper;
import com.obmeren.obd.ui.adapter.FreeItemAdapter;
import com.obmeren.obd.ui.adapter.FreezeDtcItemAdapter;
import com.obmeren.obd.ui.adapter.MainItemAdapter;
import com.obmeren.obd.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Activity for the "Freeze Frame" screen
 */
public class FreezeFrameActivity extends BaseObdServiceActivity {
    /**
     * Full catalogue of candidate commands, appended by createLiveDataCommandList; 100 is only the
     * initial capacity, not a limit.
     */
    private List<ObdCommand> allCommands = new ArrayList<>(100);
    /**
     * Catalogue commands the car reports as supported, kept in catalogue order; that order decides
     * which four get the MainItemAdapter in getUiObdCommandWrapperList.
     */
    private List<ObdCommand> supportedByCarCommands = new ArrayList<>(30);
    /**
     * Created while the activity is constructed, so it uses that thread's Looper; the same
     * instance is passed to every command wrapper.
     */
    private Handler mHandler = new Handler();
    /**
     * Single container that every adapter is given; cleanCurrentInfo empties it before each
     * producer start.
     */
    private LinearLayout infoLayout;
    /**
     * Set once the freeze DTC loader finishes, whether or not codes were found, so a later bind
     * goes straight to the producer with whatever supportedByCarCommands holds (possibly only the
     * freeze DTC command).
     */
    private boolean freezeDtcGotten;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must follow setContentView, otherwise findViewById cannot find the info
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freeze_frame);

        // A new activity instance always starts on the loader path.
        freezeDtcGotten = false;

        initViews();
    }

    @Override
    protected void onServiceBound(ObdService service) {
        // First bind runs the loaders; later binds reuse the commands chosen earlier.
        if (freezeDtcGotten) {
            startServiceProducer();
        } else {
            startFreezeDtcLoader();
        }
    }

    @Override
    protected void onStop() {
        // stop polling while the activity is not visible
        if (isServiceBound) {
            // Polling restarts only through startServiceProducer, which is reached from
            // onServiceBound or the PID loader callback.
            service.stopProducer();
        }
        super.onStop();
    }

    private void initViews() {
        infoLayout = findViewById(R.id.ll_info);
    }

    /**
     * Only ever made visible; nothing in this class hides it again.
     */
    private void showEmptyScreen() {
        findViewById(R.id.tv_no_freeze_data).setVisibility(View.VISIBLE);
    }

    private void startFreezeDtcLoader() {
        // The dialog stays up across both loaders and is closed either in the empty branch below
        // or when the available PIDs loader finishes.
        showProgressDialog(true);
        // Loader id 2 is kept distinct from the PID loader's id 1 so the two never share a
        // LoaderManager slot.
        getSupportLoaderManager().initLoader(2, null, new LoaderManager.LoaderCallbacks<FreezeTroubleCodeCommand>() {
            @Override
            @NonNull
            public Loader<FreezeTroubleCodeCommand> onCreateLoader(int i, Bundle bundle) {
                // Uses the bound service's socket, so this loader may only start after the service
                // is bound.
                return new FreezeDtcLoader(FreezeFrameActivity.this, service.getSocket());
            }

            @Override
            public void onLoadFinished(@NonNull Loader<FreezeTroubleCodeCommand> loader, FreezeTroubleCodeCommand result) {
                // The flag is set before branching, so an empty result also counts as fetched.
                freezeDtcGotten = true;
                // Destroying the loader stops LoaderManager from delivering this result again on a
                // later initLoader with the same id.
                getSupportLoaderManager().destroyLoader(2);
                // A null result or an empty codes map means there is no freeze frame, so nothing
                // is polled and the empty message is shown.
                if (result != null && !result.getCodesMap().isEmpty()) {
                    startAvailablePidsLoader();
                } else {
                    showProgressDialog(false);
                    showEmptyScreen();
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<FreezeTroubleCodeCommand> loader) {

            }
        });
    }

    private void startAvailablePidsLoader() {
        // Runs only after freeze codes were found, reusing the progress dialog that is already
        // showing.
        getSupportLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<Map<String, Boolean>>() {
            @Override
            @NonNull
            public Loader<Map<String, Boolean>> onCreateLoader(int i, Bundle bundle) {
                return new AvailablePidsLoader(FreezeFrameActivity.this, service.getSocket());
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Map<String, Boolean>> loader, Map<String, Boolean> result) {
                showProgressDialog(false);
                // Destroyed right away so a later initLoader(1) would load again rather than
                // re-deliver this map.
                getSupportLoaderManager().destroyLoader(1);

                // The command list must be filled before startServiceProducer wraps it.
                createLiveDataCommandList(result);
                startServiceProducer();
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Map<String, Boolean>> loader) {

            }
        });
    }

    private void startServiceProducer() {
        // The wrapper list is built from supportedByCarCommands as it stands now, so
        // createLiveDataCommandList must already have run on the first pass.
        List<UiObdCommandWrapper> commands = getUiObdCommandWrapperList();

        // Removes rows left in infoLayout by an earlier producer run.
        cleanCurrentInfo();

        if (!isServiceBound) {
            // Unchecked exception: reaching here unbound crashes rather than polling silently.
            throw new IllegalStateException("ObdService is not bound");
        }

        service.startProducer(commands);
    }

    private void createLiveDataCommandList(Map<String, Boolean> availablePidsResult) {
        // Create all commands to simplified adding
        Collections.addAll(allCommands,
                new FuelSystemStatusCommand(),
                new LoadCommand(),
                new EngineCoolantTemperatureCommand(),
                new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_1),
                new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_1),
                new FuelTrimCommand(FuelTrim.SHORT_TERM_BANK_2),
                new FuelTrimCommand(FuelTrim.LONG_TERM_BANK_2),
                new FuelPressureCommand(),
                new IntakeManifoldPressureCommand(),
                new RPMCommand(),
                new SpeedCommand(),
                new TimingAdvanceCommand(),
                new AirIntakeTemperatureCommand(),
                new MassAirFlowCommand(),
                new ThrottlePositionCommand(),
                new CommandedSecondaryAirStatusCommand(),
                new OxygenSensorsPresentIn2BanksCommand(),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_1),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_2),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_3),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_4),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_5),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_6),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_7),
                new OxygenSensor15Command(OxygenSensor15_1B.SENSOR_8),
                new OxygenSensorsPresentIn4BanksCommand(),
                new AuxiliaryInputStatusCommand(),
                new RuntimeCommand(),
                new FuelRailPressure22Command(),
                new FuelRailPressureCommand(),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_1),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_2),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_3),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_4),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_5),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_6),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_7),
                new OxygenSensor24Command(OxygenSensor24_2B.SENSOR_8),
                new CommandedEgrCommand(),
                new EgrErrorCommand(),
                new CommandedEvaporativePurgeCommand(),
                new EvapSystemVaporPressureCommand(),
                new BarometricPressureCommand(),
                new OxygenSensor34Command(OxygenSensor34_3B.SENSOR_1),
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
                new AmbientAirTemperatureCommand(),
                new OilTempCommand(),
                new AbsoluteLoadCommand(),
                new EquivalentRatioCommand(),
                new ModuleVoltageCommand(),
                new CommandedAirFuelRatioCommand(),
                new FindFuelTypeCommand()
        );

        // Check if a PID is supported and create list of commands for service
        for (ObdCommand command : allCommands) {
            // The PID string must match the keys of the available PIDs map exactly for the lookup
            // below.
            String pid = command.getCommandPID();
            Log.d(TAG, "PID=" + pid);

            // containsKey guards the unboxing of get; for example, a PID mapped to false or
            // missing from the map is skipped, and only a true entry is kept.
            if (availablePidsResult.containsKey(pid) && availablePidsResult.get(pid)) {
                // Mode 2 is the OBD-II service for freeze frame data, so supported commands are
                // read from the stored frame instead of live values.
                command.switchToMode2();
                supportedByCarCommands.add(command);
            }
        }
    }

    private List<UiObdCommandWrapper> getUiObdCommandWrapperList() {
        // Fails fast with a message, since the active ECU id below comes from the session.
        if (Session.getInstance() == null) {
            throw new NullPointerException("Warning! Session is null");
        }

        String id = Session.getInstance().getActiveEcu().getId();
        List<UiObdCommandWrapper> list = new ArrayList<>();
        // A new freeze DTC command for the active ECU is built on every call and always heads the
        // list, ahead of any PID commands.
        FreezeTroubleCodeCommand freezeTroubleCodeCommand = new FreezeTroubleCodeCommand(id);
        list.add(new UiObdCommandWrapper(this, freezeTroubleCodeCommand, mHandler,
                new FreezeDtcItemAdapter(getApplicationContext(), R.layout.item_dtc_container, infoLayout)));

        // At most the first four supported commands get MainItemAdapter; for example, with 6
        // supported, indexes 0–3 use it and 4–5 fall to the next loop.
        for (int i = 0; i < Math.min(supportedByCarCommands.size(), 4); i++) {
            ObdCommand command = supportedByCarCommands.get(i);
            list.add(new UiObdCommandWrapper(this, command, mHandler,
                    new MainItemAdapter(getApplicationContext(), R.layout.item_main, infoLayout)));
        }

        // Starts where the first loop stopped; with 2 supported, it begins at 2 and adds nothing,
        // so no FreeItemAdapter is made.
        for (int i = Math.min(supportedByCarCommands.size(), 4); i < supportedByCarCommands.size(); i++) {
            ObdCommand command = supportedByCarCommands.get(i);
            list.add(new UiObdCommandWrapper(this, command, mHandler,
                    new FreeItemAdapter(getApplicationContext(), R.layout.item_main, infoLayout)));
        }

        return list;
    }

    private void cleanCurrentInfo() {
        // Null check lets this run even if the layout field was never assigned.
        if (infoLayout != null) {
            infoLayout.removeAllViews();
        }
    }

    /**
     * Log tag used for the per-PID debug lines in createLiveDataCommandList.
     */
    private static final String TAG = "FreezeFrameActivity";
}
