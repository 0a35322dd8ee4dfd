/*
 * Converts the two-byte PID 0x10 reply to grams per second, printed with two decimals.
 */
package com.obmeren.obd.obdcommands.commands.engine;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Mass air flow rate, PID 0x10: (256A + B) / 100 g/s.
 */
public class MassAirFlowCommand extends PidCommand {

    public MassAirFlowCommand() {
        super(0x10, AvailableCommandNames.MASS_AIR_FLOW);
    }

    @Override
    protected int getDataSize() {
        // The flow is one 16-bit word, so two data bytes are read.
        return 2;
    }

    @Override
    protected float calculate() {
        // The demo word 0x01F4 = 500 gives 500 / 100 = 5.00 g/s, and the largest word, 65535,
        // gives 655.35.
        return dataWord(0) / 100f;
    }

    @Override
    protected String getValueFormat() {
        return "%.2f";
    }

    @Override
    public String getResultUnit(Context context) {
        return context.getString(R.string.unit_grams_per_second);
    }

    @Override
    protected String getDemoData() {
        return "01 F4";
    }
}
