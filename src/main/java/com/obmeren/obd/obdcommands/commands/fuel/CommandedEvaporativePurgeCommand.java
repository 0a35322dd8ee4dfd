/*
 * Adds only PID 0x2E and a demo reply to PercentageCommand, which supplies the calculation. By the
 * class formula, the demo 0x26 = 38 gives about 14.9 %.
 */
package com.obmeren.obd.obdcommands.commands.fuel;

import com.obmeren.obd.obdcommands.commands.PercentageCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Commanded evaporative purge, PID 0x2E: A * 100 / 255 %.
 */
public class CommandedEvaporativePurgeCommand extends PercentageCommand {

    public CommandedEvaporativePurgeCommand() {
        super(0x2E, AvailableCommandNames.COMMANDED_EVAPORATIVE_PURGE);
    }

    @Override
    protected String getDemoData() {
        return "26";
    }
}
