/*
 * Shows vehicle information from the bound OBD service. When the base activity reports a binding,
 * the two result layouts are reset and the service's producer is started with five commands, each
 * wrapped with a shared Handler and its own adapter that targets either the trouble-code layout or
 * the other-info layout. The producer is stopped in onStop if a binding exists.
 */
package com.obmeren.obd.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.obmeren.obd.R;
import com.obmeren.obd.obdcommands.commands.control.DtcMilStatusCommand;
import com.obmeren.obd.obdcommands.commands.control.DtcNumberCommand;
import com.obmeren.obd.obdcommands.commands.control.VinCommand;
import com.obmeren.obd.obdcommands.commands.fuel.FuelLevelCommand;
import com.obmeren.obd.obdcommands.commands.protocol.DescribeProtocolCommand;
import com.obmeren.obd.service.ObdService;
import com.obmeren.obd.service.UiObdCommandWrapper;
import com.obmeren.obd.ui.adapter.MainItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class VehicleInfoActivity extends BaseObdServiceActivity {

    /**
     * Created when the activity is constructed, so it is tied to the main thread's looper; every
     * command wrapper shares this instance.
     */
    private Handler mHandler = new Handler();
    private LinearLayout dtcInfoLayout, otherInfoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_info);

        initViews();
        initAdBanner();
    }

    @Override
    protected void onServiceBound(ObdService service) {
        super.onServiceBound(service);

        cleanLayoutsWithTitle(dtcInfoLayout, otherInfoLayout);
        // Reached again on each binding, so the layouts are reset before a new producer run
        // starts.
        service.startProducer(getCommandList());
    }

    @Override
    protected void onStop() {
        // The service is used only while the base class reports a binding.
        if (isServiceBound) {
            service.stopProducer();
        }

        super.onStop();
    }

    private void initViews() {
        dtcInfoLayout = findViewById(R.id.ll_dtc);
        otherInfoLayout = findViewById(R.id.ll_other_info);
    }

    /**
     * The MIL status and trouble-code count go to the trouble-code layout; protocol, fuel level
     * and VIN go to the other layout. Each wrapper gets a fresh adapter and keeps the order in
     * which it was added.
     */
    private List<UiObdCommandWrapper> getCommandList() {
        List<UiObdCommandWrapper> commands = new ArrayList<>();
        commands.add(new UiObdCommandWrapper(this, new DtcMilStatusCommand(), mHandler, new MainItemAdapter(getApplicationContext(), R.layout.item_main, dtcInfoLayout)));
        commands.add(new UiObdCommandWrapper(this, new DtcNumberCommand(), mHandler, new MainItemAdapter(getApplicationContext(), R.layout.item_main, dtcInfoLayout)));
        commands.add(new UiObdCommandWrapper(this, new DescribeProtocolCommand(), mHandler, new MainItemAdapter(getApplicationContext(), R.layout.item_main, otherInfoLayout)));
        commands.add(new UiObdCommandWrapper(this, new FuelLevelCommand(), mHandler, new MainItemAdapter(getApplicationContext(), R.layout.item_main, otherInfoLayout)));
        commands.add(new UiObdCommandWrapper(this, new VinCommand(), mHandler, new MainItemAdapter(getApplicationContext(), R.layout.item_main, otherInfoLayout)));
        return commands;
    }

}
