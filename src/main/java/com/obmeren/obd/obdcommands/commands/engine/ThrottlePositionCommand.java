/*
 * Adds only PID 0x11 and a demo reply to PercentageCommand, which supplies the calculation; the
 * demo byte 0x33 is 51.
 */
package com.obmeren.obd.obdcommands.commands.engine;

import com.obmeren.obd.obdcommands.commands.PercentageCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Throttle position, PID 0x11.
 */
public class ThrottlePositionCommand extends PercentageCommand {

    public ThrottlePositionCommand() {
        super(0x11, AvailableCommandNames.THROTTLE_POSITION);
    }

    @Override
    protected String getDemoData() {
        return "33";
    }
}
