/*
 * Adds only PID 0x2C and a demo reply to PercentageCommand. By the class formula, the demo 0x1A =
 * 26 gives about 10.2 %.
 */
package com.obmeren.obd.obdcommands.commands.fuel;

import com.obmeren.obd.obdcommands.commands.PercentageCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Commanded EGR, PID 0x2C: A * 100 / 255 %.
 */
public class CommandedEgrCommand extends PercentageCommand {

    public CommandedEgrCommand() {
        super(0x2C, AvailableCommandNames.COMMANDED_EGR);
    }

    @Override
    protected String getDemoData() {
        return "1A";
    }
}
