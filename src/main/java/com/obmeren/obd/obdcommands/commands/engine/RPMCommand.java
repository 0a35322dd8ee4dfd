/*
 * Turns the two-byte PID 0x0C reply into engine speed, shown with the localized rpm unit.
 */
package com.obmeren.obd.obdcommands.commands.engine;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Engine speed, PID 0x0C: (256A + B) / 4 rpm.
 */
public class RPMCommand extends PidCommand {

    public RPMCommand() {
        super(0x0C, AvailableCommandNames.RPM);
    }

    @Override
    protected int getDataSize() {
        return 2;
    }

    @Override
    protected float calculate() {
        // The demo word 0x1AF8 = 6904 gives 6904 / 4 = 1726 rpm. The float divisor keeps quarter
        // steps.
        return dataWord(0) / 4f;
    }

    @Override
    public String getResultUnit(Context context) {
        return context.getString(R.string.unit_rpm);
    }

    @Override
    protected String getDemoData() {
        return "1A F8";
    }
}
