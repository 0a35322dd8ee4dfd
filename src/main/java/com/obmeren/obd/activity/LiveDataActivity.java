/*
 * Supplies the live-data screen's parameter lists, command entries and settings to the
 * DynamicDataActivity base class. buildParameterLists puts a single ExtraParameter ahead of the
 * fixed PID list and keeps the PIDs enabled in the supplied map as the selected set. It then fills
 * displayedPids from either the full list or the selected set, depending on the show-all setting.
 * createCommandEntries maps the user's selection indices into displayedPids and wraps each chosen
 * parameter in a CommandEntry that renders through ItemMainAdapter into ll_info. Column count and
 * selection limit are fixed values, while units and the auto-start rule come from AppSettings.
 */
package com.obmeren.obd.activity;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.elm.scan.obd.arny.R;
import com.obmeren.obd.adapter.ItemMainAdapter;
import com.obmeren.obd.settings.AppSettings;
import com.obmeren.obd.core.command.ObdParameter;
import com.obmeren.obd.core.command.MafParameter;
import com.obmeren.obd.core.command.diagnostic.DistanceParameter;
import com.obmeren.obd.core.command.diagnostic.WarmupParameter;
import com.obmeren.obd.core.command.engine.CoolantTempParameter;
import com.obmeren.obd.core.command.engine.ControlVoltageParameter;
import com.obmeren.obd.core.command.engine.EngineLoadParameter;
import com.obmeren.obd.core.command.engine.EngineOilParameter;
import com.obmeren.obd.core.command.engine.FuelLevelParameter;
import com.obmeren.obd.core.command.engine.IntakePressureParameter;
import com.obmeren.obd.core.command.engine.IntakeTempParameter;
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
import com.obmeren.obd.core.command.extra.ExtraParameter;
import com.obmeren.obd.core.command.misc.EngineRuntimeParameter;
import com.obmeren.obd.core.command.misc.RunningTimeParameter;
import com.obmeren.obd.core.command.misc.ThrottleParameter;
import com.obmeren.obd.core.enums.BankSensor;
import com.obmeren.obd.core.enums.FuelTrimBank;
import com.obmeren.obd.core.enums.SensorIndex;
import com.obmeren.obd.core.enums.SensorIndexB;
import com.obmeren.obd.core.enums.SensorIndexC;
import com.obmeren.obd.service.CommandEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LiveDataActivity extends DynamicDataActivity {

    /**
     * Created with the looper of the thread that constructs the activity, and shared by every
     * entry createCommandEntries builds.
     */
    private Handler handler = new Handler();

    @Override
    protected void buildParameterLists(Map<String, Boolean> pidsConfig) {
        // The ExtraParameter goes into extraParams and then into availableParams before any PID
        // parameter, so it leads the available list.
        Collections.addAll(extraParams, new ExtraParameter[]{new ExtraParameter()});
        availableParams.addAll(extraParams);
        Collections.addAll(availableParams, new ObdParameter[]{new FuelStatusParameter(), new EngineLoadParameter(), new ThrottleParameter(),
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
        // The extra parameter joins selectedParams without any pidsConfig check, so it is selected
        // whatever the map holds.
        selectedParams.addAll(extraParams);
        // A PID absent from pidsConfig or mapped to false stays available but is not selected.
        for (ObdParameter param : availableParams) {
            String pid = param.getPid();
            if (pidsConfig.containsKey(pid) && pidsConfig.get(pid)) {
                selectedParams.add(param);
            }
        }
        // displayedPids is only filled when empty, so a list already built is kept as it is on a
        // later call.
        if (displayedPids.isEmpty()) {
            // When isShowAll() is true, every entry of availableParams is displayed; otherwise only
            // selectedParams is.
            displayedPids.addAll(AppSettings.getInstance(getApplicationContext()).isShowAll() ? availableParams : selectedParams);
        }
    }

    @Override
    public String getScreenKey() {
        return "LIVE_DATA";
    }

    @Override
    int getLayoutResId() {
        return R.layout.activity_dynamic_data;
    }

    /**
     * Fixed values the base class reads: three columns here, and at most ten selections from
     * getMaxSelection.
     */
    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public int getMaxSelection() {
        return 10;
    }

    /**
     * Units are read and written through AppSettings, paired with saveUnitSetting below.
     */
    @Override
    public String getUnitSetting() {
        return AppSettings.getInstance(getApplicationContext()).getUnits();
    }

    /**
     * Each value in selectionOrder is an index into displayedPids, and entries come out in that
     * order; indices at or past the end are skipped. With 5 displayed parameters and order [4, 7,
     * 0], entries are built for index 4 and then index 0, and 7 is dropped.
     */
    @Override
    public List<CommandEntry> createCommandEntries(List<Integer> selectionOrder) {
        List<CommandEntry> result = new ArrayList<>();
        for (Integer index : selectionOrder) {
            if (index < displayedPids.size()) {
                ObdParameter param = displayedPids.get(index);
                // The cast requires infoLayout to be a LinearLayout, as found in initViews; a view
                // of another type would throw ClassCastException here.
                CommandEntry entry = new CommandEntry(this, param, handler, new ItemMainAdapter(getApplicationContext(), R.layout.item_main, (LinearLayout) infoLayout));
                result.add(entry);
            }
        }
        return result;
    }

    @Override
    void initViews() {
        infoLayout = findViewById(R.id.ll_info);
        findViewById(R.id.btn_show_param_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showParamList();
            }
        });
    }

    /**
     * True only when auto-start is on and the app is not both connected and recording. Auto-start
     * on, connected and not recording gives true; auto-start on, connected and recording gives
     * false; auto-start off gives false.
     */
    @Override
    protected boolean shouldStartOnResume() {
        return AppSettings.getInstance(this).isAutoStart() &&
                (!AppSettings.getInstance(this).isConnected()
                || AppSettings.getInstance(this).isConnected() && !AppSettings.getInstance(this).isRecording());
    }

    @Override
    public void saveUnitSetting(String units) {
        AppSettings.getInstance(getApplicationContext()).setUnits(units);
    }
}
