/*
 * Converts the one-byte PID 0x0E reply to degrees of advance, printed with one decimal.
 */
package com.obmeren.obd.obdcommands.commands.engine;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Timing advance of cylinder 1, PID 0x0E: A / 2 - 64 degrees before TDC.
 */
public class TimingAdvanceCommand extends PidCommand {

    public TimingAdvanceCommand() {
        super(0x0E, AvailableCommandNames.TIMING_ADVANCE);
    }

    @Override
    protected float calculate() {
        // The demo 0x8C = 140 gives 140 / 2 - 64 = 6.0. The range runs from -64 at 0 to 63.5 at
        // 255.
        return dataByte(0) / 2f - 64;
    }

    @Override
    protected String getValueFormat() {
        return "%.1f";
    }

    @Override
    public String getResultUnit(Context context) {
        return context.getString(R.string.obd_unit_degree);
    }

    @Override
    protected String getDemoData() {
        return "8C";
    }
}
