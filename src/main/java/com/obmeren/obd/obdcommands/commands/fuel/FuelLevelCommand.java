/*
 * Fuel-level OBD command for PID 0x2F; PercentageCommand turns its response into a percentage.
 */
package com.obmeren.obd.obdcommands.commands.fuel;

import com.obmeren.obd.obdcommands.commands.PercentageCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Fuel tank level input, PID 0x2F: A * 100 / 255 %.
 */
public class FuelLevelCommand extends PercentageCommand {

    public FuelLevelCommand() {
        super(0x2F, AvailableCommandNames.FUEL_LEVEL);
    }

    @Override
    protected String getDemoData() {
        // Same fixed one-byte hex payload on every call.
        return "B3";
    }
}
