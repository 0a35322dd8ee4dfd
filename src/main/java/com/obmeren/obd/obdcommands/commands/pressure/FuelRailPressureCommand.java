/*
 * Reads gauge fuel rail pressure from the two bytes of PID 0x23 in 10 kPa steps, up to 655350 kPa.
 */
package com.obmeren.obd.obdcommands.commands.pressure;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Fuel rail gauge pressure (diesel, gasoline direct injection), PID 0x23: 10 (256A + B) kPa.
 */
public class FuelRailPressureCommand extends PressureCommand {

    public FuelRailPressureCommand() {
        super(0x23, AvailableCommandNames.FUEL_RAIL_PRESSURE);
    }

    @Override
    protected int getDataSize() {
        return 2;
    }

    @Override
    protected float calculate() {
        // The demo 01 F4 is 500, giving 5000 kPa.
        return dataWord(0) * 10;
    }

    @Override
    protected String getDemoData() {
        return "01 F4";
    }
}
