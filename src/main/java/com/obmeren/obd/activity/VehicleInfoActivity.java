/*
 * Shows live vehicle data from the OBD service. onCreate binds two layouts and asks the base class
 * to bind the service. Once the service is bound, both layouts are cleared and five commands are
 * queued, each with its own adapter that fills one layout: speed and RPM go into the first layout,
 * and fuel status, vehicle info and trouble codes go into the second. Commands are stopped in
 * onStop while the service is bound.
 */
package com.obmeren.obd.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.elm.scan.obd.arny.R;
import com.obmeren.obd.adapter.ItemMainAdapter;
import com.obmeren.obd.core.commands.basic.DtcCommand;
import com.obmeren.obd.core.commands.basic.RpmCommand;
import com.obmeren.obd.core.commands.basic.SpeedCommand;
import com.obmeren.obd.core.commands.fuel.FuelStatusCommand;
import com.obmeren.obd.core.commands.info.VehicleInfoCommand;
import com.obmeren.obd.service.CommandEntry;
import com.obmeren.obd.service.ObdService;

import java.util.ArrayList;
import java.util.List;

public class VehicleInfoActivity extends BaseObdActivity {

    /**
     * Created with the activity on the main thread; the same handler is passed to all five command
     * entries.
     */
    private Handler handler = new Handler();
    private LinearLayout dtcLayout;
    private LinearLayout otherInfoLayout;

    // builds the commands shown on this screen, each bound to the layout it fills
    private List<CommandEntry> createObdTasks() {
        // A new list and new adapters are built on every call, so each service binding gets fresh
        // entries tied to the current layouts.
        List<CommandEntry> tasks = new ArrayList<>();

        tasks.add(new CommandEntry(this,
                new SpeedCommand(),
                handler,
                new ItemMainAdapter(getApplicationContext(), R.layout.item_main, dtcLayout)));

        tasks.add(new CommandEntry(this,
                new RpmCommand(),
                handler,
                new ItemMainAdapter(getApplicationContext(), R.layout.item_main, dtcLayout)));

        tasks.add(new CommandEntry(this,
                new FuelStatusCommand(),
                handler,
                new ItemMainAdapter(getApplicationContext(), R.layout.item_main, otherInfoLayout)));

        tasks.add(new CommandEntry(this,
                new VehicleInfoCommand(),
                handler,
                new ItemMainAdapter(getApplicationContext(), R.layout.item_main, otherInfoLayout)));

        tasks.add(new CommandEntry(this,
                new DtcCommand(),
                handler,
                new ItemMainAdapter(getApplicationContext(), R.layout.item_main, otherInfoLayout)));

        return tasks;
    }

    private void bindViews() {
        dtcLayout =  findViewById(R.id.ll_dtc);
        otherInfoLayout =  findViewById(R.id.ll_other_info);
    }

    @Override
    protected void onServiceBound(ObdService service) {
        super.onServiceBound(service);
        // Cleared before the commands run, so rows from an earlier binding do not stay next to new
        // results.
        resetLayouts(dtcLayout, otherInfoLayout);
        service.runCommands(createObdTasks());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_info);
        bindViews();
        bindObdService();
    }

    @Override
    protected void onStop() {
        // serviceBound and obdService come from the base class; commands are stopped only while
        // bound, and before super.onStop runs.
        if (serviceBound)
            obdService.stopCommands();
        super.onStop();
    }
}
