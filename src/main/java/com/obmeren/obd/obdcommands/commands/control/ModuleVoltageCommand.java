/*
 * Converts the two-byte PID 0x42 reply to volts. It prints the value with two decimals and the
 * localized volt unit.
 */
package com.obmeren.obd.obdcommands.commands.control;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Control module voltage, PID 0x42: (256A + B) / 1000 V.
 */
public class ModuleVoltageCommand extends PidCommand {

    public ModuleVoltageCommand() {
        super(0x42, AvailableCommandNames.MODULE_VOLTAGE);
    }

    @Override
    protected int getDataSize() {
        return 2;
    }

    @Override
    protected float calculate() {
        // The demo word 0x36B0 = 14000, and 14000 / 1000 gives 14.00 V. The float divisor keeps
        // the millivolt fraction.
        return dataWord(0) / 1000f;
    }

    @Override
    protected String getValueFormat() {
        return "%.2f";
    }

    @Override
    public String getResultUnit(Context context) {
        return context.getString(R.string.unit_volt);
    }

    @Override
    protected String getDemoData() {
        return "36 B0";
    }
}
