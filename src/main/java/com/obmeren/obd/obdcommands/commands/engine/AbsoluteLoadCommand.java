/*
 * Reads PID 0x43 as one 16-bit word and scales it to percent through PercentageCommand.
 */
package com.obmeren.obd.obdcommands.commands.engine;

import com.obmeren.obd.obdcommands.commands.PercentageCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Absolute load value, PID 0x43: (256A + B) * 100 / 255, may exceed 100 %.
 */
public class AbsoluteLoadCommand extends PercentageCommand {

    public AbsoluteLoadCommand() {
        super(0x43, AvailableCommandNames.ABSOLUTE_LOAD);
    }

    @Override
    protected int getDataSize() {
        return 2;
    }

    @Override
    protected float calculate() {
        // The demo word 0x0050 = 80, and by the class formula 80 * 100 / 255 gives about 31.4 %.
        return percentage(dataWord(0));
    }

    @Override
    protected String getDemoData() {
        return "00 50";
    }
}
