/*
 * Reads gauge fuel pressure from one byte of PID 0x0A in 3 kPa steps, so 0 to 765 kPa.
 */
package com.obmeren.obd.obdcommands.commands.pressure;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Fuel pressure (gauge), PID 0x0A: 3A kPa.
 */
public class FuelPressureCommand extends PressureCommand {

    public FuelPressureCommand() {
        super(0x0A, AvailableCommandNames.FUEL_PRESSURE);
    }

    @Override
    protected float calculate() {
        // The demo byte 0x69 = 105 gives 315 kPa.
        return dataByte(0) * 3;
    }

    @Override
    protected String getDemoData() {
        return "69";
    }
}
