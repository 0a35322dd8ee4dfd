/*
 * Reads barometric pressure from PID 0x33 with the one-byte default of PressureCommand; the demo
 * 0x65 gives 101 kPa.
 */
package com.obmeren.obd.obdcommands.commands.pressure;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Absolute barometric pressure, PID 0x33: A kPa.
 */
public class BarometricPressureCommand extends PressureCommand {

    public BarometricPressureCommand() {
        super(0x33, AvailableCommandNames.BAROMETRIC_PRESSURE);
    }

    @Override
    protected String getDemoData() {
        return "65";
    }
}
