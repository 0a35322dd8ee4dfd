/*
 * Base of the pressure readings. It shares the kPa unit and the PID-based construction, and leaves
 * the decoding to PidCommand unless a subclass overrides calculate and the data size.
 */
package com.obmeren.obd.obdcommands.commands.pressure;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * A pressure in kPa; by default one data byte, A kPa.
 */
public abstract class PressureCommand extends PidCommand {

    protected PressureCommand(int pid, AvailableCommandNames commandName) {
        super(pid, commandName);
    }

    @Override
    public String getResultUnit(Context context) {
        // The unit always comes from the kPa string resource; no unit setting is read, unlike the
        // temperatures.
        return context.getString(R.string.unit_kpa);
    }
}
