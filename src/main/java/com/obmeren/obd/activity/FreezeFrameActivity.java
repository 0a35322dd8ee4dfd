/*
 * Displays a vehicle's freeze-frame data by chaining two loaders and then handing polling commands
 * to the bound ObdService. When the service first connects, loader 2 fetches the freeze-frame
 * record. A null or empty record ends in a no-data message; otherwise loader 1 fetches the map of
 * supported PIDs. That map decides which of the fixed PID parameters are selected, and
 * refreshPidViews turns the record plus the selected PIDs into CommandEntry objects that write
 * into the ll_info layout. The dataLoaded flag lets a later reconnection skip both loaders and
 * rebuild the entries from the lists already built, and onStop halts polling.
 */
package com.obmeren.obd.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elm.scan.obd.arny.R;
import com.obmeren.obd.adapter.DtcViewFactory;
import com.obmeren.obd.adapter.ExtendedPidViewFactory;
import com.obmeren.obd.adapter.ItemMainAdapter;
import com.obmeren.obd.loader.FreezeFrameLoader;
import com.obmeren.obd.loader.SupportedPidsLoader;
import com.obmeren.obd.core.command.MafParameter;
import com.obmeren.obd.core.command.ObdParameter;
import com.obmeren.obd.core.command.diagnostic.DistanceParameter;
import com.obmeren.obd.core.command.diagnostic.FreezeFrameRecord;
import com.obmeren.obd.core.command.diagnostic.WarmupParameter;
import com.obmeren.obd.core.command.engine.CoolantTempParameter;
import com.obmeren.obd.core.command.engine.EngineLoadParameter;
import com.obmeren.obd.core.command.engine.EngineOilParameter;
import com.obmeren.obd.core.command.engine.FuelLevelParameter;
import com.obmeren.obd.core.command.engine.IntakePressureParameter;
import com.obmeren.obd.core.command.engine.IntakeTempParameter;
import com.obmeren.obd.core.command.engine.ControlVoltageParameter;
import com.obmeren.obd.core.command.engine.RpmParameter;
import com.obmeren.obd.core.command.engine.VehicleSpeedParameter;
import com.obmeren.obd.core.command.fuel.CatalystParameter;
import com.obmeren.obd.core.command.fuel.EgrParameter;
import com.obmeren.obd.core.command.fuel.EvapParameter;
import com.obmeren.obd.core.command.fuel.FuelStatusParameter;
import com.obmeren.obd.core.command.fuel.FuelTrimParameter;
import com.obmeren.obd.core.command.fuel.FuelTypeParameter;
import com.obmeren.obd.core.command.fuel.LoadValueParameter;
import com.obmeren.obd.core.command.fuel.O2SensorParameter;
import com.obmeren.obd.core.command.fuel.OdometerParameter;
import com.obmeren.obd.core.command.sensor.AmbientPressureParameter;
import com.obmeren.obd.core.command.sensor.BarometricParameter;
import com.obmeren.obd.core.command.sensor.FuelPressureParameter;
import com.obmeren.obd.core.command.sensor.SensorCurrentParameter;
import com.obmeren.obd.core.command.sensor.SensorTrimParameter;
import com.obmeren.obd.core.command.sensor.SensorVoltageParameter;
import com.obmeren.obd.core.command.air.AirFlowParameter;
import com.obmeren.obd.core.command.air.AmbientTempParameter;
import com.obmeren.obd.core.command.air.FuelRailParameter;
import com.obmeren.obd.core.command.air.OxygenSensorParameter;
import com.obmeren.obd.core.command.air.TimingAdvanceParameter;
import com.obmeren.obd.core.command.misc.EngineRuntimeParameter;
import com.obmeren.obd.core.command.misc.RunningTimeParameter;
import com.obmeren.obd.core.command.misc.ThrottleParameter;
import com.obmeren.obd.core.enums.BankSensor;
import com.obmeren.obd.core.enums.FuelTrimBank;
import com.obmeren.obd.core.enums.SensorIndex;
import com.obmeren.obd.core.enums.SensorIndexB;
import com.obmeren.obd.core.enums.SensorIndexC;
import com.obmeren.obd.core.session.ObdSessionHolder;
import com.obmeren.obd.logging.AppLog;
import com.obmeren.obd.service.CommandEntry;
import com.obmeren.obd.service.ObdService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FreezeFrameActivity extends BaseObdActivity {

    private static final String TAG = FreezeFrameActivity.class.getSimpleName();
    /**
     * Every parameter the screen knows about, filled by buildSelectedPids; only the ones the
     * supported-PID map enables are copied into selectedPids.
     */
    private List<ObdParameter> allPids = new ArrayList<>(100);
    /**
     * Enabled subset of allPids, kept in allPids order; that order decides which entries get the
     * main view and which get the extended one.
     */
    private List<ObdParameter> selectedPids = new ArrayList<>(30);
    /**
     * Created with the looper of the thread that constructs the activity, and passed to every
     * CommandEntry built here.
     */
    private Handler handler = new Handler();
    private LinearLayout infoLayout;
    /**
     * Set once the freeze-frame loader delivers, whether or not the record had data; reset in
     * onCreate.
     */
    private boolean dataLoaded;

    private void clearInfoLayout() {
        if (infoLayout != null) {
            infoLayout.removeAllViews();
        }
    }

    /**
     * Adds the full parameter list to allPids, then keeps each parameter whose PID maps to true in
     * pidsConfig, marking it with select() and appending it to selectedPids.
     */
    private void buildSelectedPids(Map<String, Boolean> pidsConfig) {
        Collections.addAll(allPids, new ObdParameter[]{new FuelStatusParameter(), new EngineLoadParameter(), new ThrottleParameter(),
                new FuelTrimParameter(FuelTrimBank.SHORT_TERM_BANK_1), new FuelTrimParameter(FuelTrimBank.LONG_TERM_BANK_1),
                new FuelTrimParameter(FuelTrimBank.SHORT_TERM_BANK_2), new FuelTrimParameter(FuelTrimBank.LONG_TERM_BANK_2),
                new OxygenSensorParameter(), new TimingAdvanceParameter(), new IntakePressureParameter(), new MafParameter(),
                new RpmParameter(), new EngineRuntimeParameter(), new VehicleSpeedParameter(), new CoolantTempParameter(),
                new FuelPressureParameter(), new AmbientPressureParameter(), new SensorVoltageParameter(SensorIndex.SENSOR_1),
                new SensorVoltageParameter(SensorIndex.SENSOR_2), new SensorVoltageParameter(SensorIndex.SENSOR_3),
                new SensorVoltageParameter(SensorIndex.SENSOR_4), new SensorVoltageParameter(SensorIndex.SENSOR_5),
                new SensorVoltageParameter(SensorIndex.SENSOR_6), new SensorVoltageParameter(SensorIndex.SENSOR_7),
                new SensorVoltageParameter(SensorIndex.SENSOR_8), new BarometricParameter(), new ControlVoltageParameter(),
                new IntakeTempParameter(), new AirFlowParameter(), new FuelRailParameter(),
                new SensorCurrentParameter(SensorIndexB.SENSOR_1), new SensorCurrentParameter(SensorIndexB.SENSOR_2),
                new SensorCurrentParameter(SensorIndexB.SENSOR_3), new SensorCurrentParameter(SensorIndexB.SENSOR_4),
                new SensorCurrentParameter(SensorIndexB.SENSOR_5), new SensorCurrentParameter(SensorIndexB.SENSOR_6),
                new SensorCurrentParameter(SensorIndexB.SENSOR_7), new SensorCurrentParameter(SensorIndexB.SENSOR_8),
                new LoadValueParameter(), new EgrParameter(), new EvapParameter(),
                new CatalystParameter(), new AmbientTempParameter(),
                new SensorTrimParameter(SensorIndexC.SENSOR_1), new SensorTrimParameter(SensorIndexC.SENSOR_2),
                new SensorTrimParameter(SensorIndexC.SENSOR_3), new SensorTrimParameter(SensorIndexC.SENSOR_4),
                new SensorTrimParameter(SensorIndexC.SENSOR_5), new SensorTrimParameter(SensorIndexC.SENSOR_6),
                new SensorTrimParameter(SensorIndexC.SENSOR_7), new SensorTrimParameter(SensorIndexC.SENSOR_8),
                new O2SensorParameter(BankSensor.BANK_1_SENSOR_1), new O2SensorParameter(BankSensor.BANK_2_SENSOR_1),
                new O2SensorParameter(BankSensor.BANK_1_SENSOR_2), new O2SensorParameter(BankSensor.BANK_2_SENSOR_2),
                new RunningTimeParameter(), new FuelLevelParameter(), new EngineOilParameter(),
                new DistanceParameter(), new WarmupParameter(), new FuelTypeParameter(),
                new OdometerParameter()});
        for (ObdParameter param : allPids) {
            String pid = param.getPid();
            AppLog.log(TAG, "PID=" + pid);
            // A PID missing from the map counts as not enabled, so it is neither selected nor
            // polled.
            boolean isEnabled = pidsConfig.containsKey(pid) && pidsConfig.get(pid);
            if (isEnabled) {
                param.select();
                selectedPids.add(param);
            }
        }
    }

    /**
     * Builds the list handed to the service: the freeze-frame record first, then one entry per
     * selected PID. Throws NullPointerException when ObdSessionHolder has no session, because the
     * record is created from the session vehicle's VIN.
     */
    private List<CommandEntry> createPidPollers() {
        if (ObdSessionHolder.getSession() == null) {
            throw new NullPointerException("Warning! Session is null");
        }
        String vin = ObdSessionHolder.getSession().getVehicle().getVin();
        List<CommandEntry> commands = new ArrayList<>();
        FreezeFrameRecord freezeRecord = new FreezeFrameRecord(vin);
        // The record renders through DtcViewFactory with the item_dtc_container layout, into the
        // same ll_info layout as the PID rows.
        CommandEntry freezeEntry = new CommandEntry(this, freezeRecord, handler, new DtcViewFactory(getApplicationContext(), R.layout.item_dtc_container, infoLayout));
        commands.add(freezeEntry);
        // The first four selected PIDs use the main item view, the rest the extended one.
        for (int i = 0; i < Math.min(selectedPids.size(), 4); i++) {
            ObdParameter param = selectedPids.get(i);
            CommandEntry entry = new CommandEntry(this, param, handler, new ItemMainAdapter(getApplicationContext(), R.layout.item_main, infoLayout));
            commands.add(entry);
        }
        // Starts where the first loop stopped. With 6 selected PIDs, indices 0 to 3 get
        // ItemMainAdapter and 4 to 5 get ExtendedPidViewFactory, for 7 entries counting the
        // record; with 2 selected PIDs this loop runs zero times.
        for (int i = Math.min(selectedPids.size(), 4); i < selectedPids.size(); i++) {
            ObdParameter param = selectedPids.get(i);
            CommandEntry entry = new CommandEntry(this, param, handler, new ExtendedPidViewFactory(getApplicationContext(), R.layout.item_main, infoLayout));
            commands.add(entry);
        }

        return commands;
    }

    private void findInfoLayout() {
        infoLayout = findViewById(R.id.ll_info);
    }

    /**
     * Reached when the record is null or has no PIDs; in that case no polling commands are set.
     */
    private void showNoFreezeData() {
        View noData = findViewById(R.id.tv_no_freeze_data);
        noData.setVisibility(View.VISIBLE);
    }

    /**
     * Second stage, started only after a non-empty freeze-frame record arrives.
     */
    private void loadSupportedPids() {
        getSupportLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<Map<String, Boolean>>() {

            @Override
            public Loader<Map<String, Boolean>> onCreateLoader(int id, Bundle args) {
                // Needs obdService for the session key; the loader chain only starts from
                // onServiceConnected.
                return new SupportedPidsLoader(FreezeFrameActivity.this, obdService.getSessionKey());
            }

            @Override
            public void onLoadFinished(Loader<Map<String, Boolean>> loader, Map<String, Boolean> pidMap) {
                showLoading(false);
                // Destroying loader 1 once its result arrives means a later initLoader with the
                // same id builds a fresh loader instead of redelivering the cached map.
                getSupportLoaderManager().destroyLoader(1);
                // Order matters: selectedPids must be filled before refreshPidViews builds entries
                // from it.
                buildSelectedPids(pidMap);
                refreshPidViews();
            }

            @Override
            public void onLoaderReset(Loader<Map<String, Boolean>> loader) {
            }
        });
    }

    /**
     * First stage: turns on the loading state and asks loader 2 for the record; the loading state
     * is cleared either in the empty-record branch or in the supported-PID callback.
     */
    private void loadFreezeFrameRecord() {
        showLoading(true);
        getSupportLoaderManager().initLoader(2, null, new LoaderManager.LoaderCallbacks<FreezeFrameRecord>() {
            @Override
            public Loader<FreezeFrameRecord> onCreateLoader(int id, Bundle args) {
                return new FreezeFrameLoader(FreezeFrameActivity.this, obdService.getSessionKey());
            }

            @Override
            public void onLoadFinished(Loader<FreezeFrameRecord> loader, FreezeFrameRecord freezeFrameRecord) {
                // Set before the record is checked, so even an empty result stops a later
                // reconnection from running the loaders again.
                dataLoaded = true;
                // As with loader 1, destroying it lets a later run query the vehicle again rather
                // than reuse this result.
                getSupportLoaderManager().destroyLoader(2);
                if (freezeFrameRecord == null || freezeFrameRecord.getPids().isEmpty()) {
                    showLoading(false);
                    showNoFreezeData();
                } else {
                    loadSupportedPids();
                }
            }

            @Override
            public void onLoaderReset(Loader<FreezeFrameRecord> loader) {
            }
        });
    }

    /**
     * Builds the entries first, then clears ll_info so views from an earlier pass are removed
     * before the service starts on the new list. Throws IllegalStateException if the service is
     * not bound, and the built entries are discarded.
     */
    private void refreshPidViews() {
        List<CommandEntry> pidPollers = createPidPollers();
        clearInfoLayout();
        if (serviceBound) {
            obdService.setCommands(pidPollers);
        } else {
            throw new IllegalStateException("ObdService is not bound");
        }
    }

    @Override
    protected void onServiceConnected(ObdService obdService) {
        // On a reconnection after loading, the existing selectedPids are reused without querying
        // the vehicle again.
        if (dataLoaded) {
            refreshPidViews();
        } else {
            loadFreezeFrameRecord();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freeze_frame);
        // Reset so that a new activity instance runs the loaders on its first service connection.
        dataLoaded = false;
        // infoLayout is looked up once here; createPidPollers and clearInfoLayout both rely on it.
        findInfoLayout();
    }

    @Override
    protected void onStop() {
        // obdService is touched only while bound.
        if (serviceBound) {
            obdService.stopPolling();
        }
        super.onStop();
    }
}
