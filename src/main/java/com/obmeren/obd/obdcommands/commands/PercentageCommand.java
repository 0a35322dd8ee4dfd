/*
 * Base for PIDs whose value is data byte A scaled to percent, shown with one decimal and the
 * percent unit.
 */
package com.obmeren.obd.obdcommands.commands;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * A percentage of one data byte: A * 100 / 255.
 */
public abstract class PercentageCommand extends PidCommand {

    protected PercentageCommand(int pid, AvailableCommandNames commandName) {
        super(pid, commandName);
    }

    protected PercentageCommand(int firstPid, AvailableCommandNames commandName, Enum<?> variant, int variantNames) {
        super(firstPid, commandName, variant, variantNames);
    }

    @Override
    protected float calculate() {
        // For example A = 0x80 (128) gives 50.2, A = 0xFF gives 100.0 and A = 0 gives 0.0.
        return percentage(dataByte(0));
    }

    @Override
    protected String getValueFormat() {
        return "%.1f";
    }

    @Override
    public String getResultUnit(Context context) {
        return context.getString(R.string.unit_percent);
    }
}
