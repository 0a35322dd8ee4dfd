/*
 * Reads fuel rail pressure from the two bytes of PID 0x22, with one decimal because of the
 * fractional factor.
 */
package com.obmeren.obd.obdcommands.commands.pressure;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Fuel rail pressure relative to manifold vacuum, PID 0x22: 0.079 (256A + B) kPa.
 */
public class FuelRailPressure22Command extends PressureCommand {

    public FuelRailPressure22Command() {
        super(0x22, AvailableCommandNames.FUEL_RAIL_PRESSURE_22);
    }

    @Override
    protected int getDataSize() {
        // Two bytes are needed because dataWord(0) reads A and B as one word.
        return 2;
    }

    @Override
    protected float calculate() {
        // The demo 01 00 is 256, so 256 * 0.079 = 20.224, shown as 20.2 kPa.
        return dataWord(0) * 0.079f;
    }

    @Override
    protected String getValueFormat() {
        return "%.1f";
    }

    @Override
    protected String getDemoData() {
        return "01 00";
    }
}
