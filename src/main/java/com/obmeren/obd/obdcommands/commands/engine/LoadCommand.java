/*
 * Adds only PID 0x04 and a demo reply to PercentageCommand, which supplies the calculation and
 * formatting.
 */
package com.obmeren.obd.obdcommands.commands.engine;

import com.obmeren.obd.obdcommands.commands.PercentageCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Calculated engine load, PID 0x04.
 */
public class LoadCommand extends PercentageCommand {

    public LoadCommand() {
        super(0x04, AvailableCommandNames.LOAD);
    }

    @Override
    protected String getDemoData() {
        return "6B";
    }
}
