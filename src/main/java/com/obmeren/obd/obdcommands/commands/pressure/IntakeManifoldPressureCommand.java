/*
 * Reads intake manifold absolute pressure from PID 0x0B with the one-byte default; the demo 0x21
 * gives 33 kPa.
 */
package com.obmeren.obd.obdcommands.commands.pressure;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Intake manifold absolute pressure, PID 0x0B: A kPa.
 */
public class IntakeManifoldPressureCommand extends PressureCommand {

    public IntakeManifoldPressureCommand() {
        super(0x0B, AvailableCommandNames.INTAKE_MANIFOLD_PRESSURE);
    }

    @Override
    protected String getDemoData() {
        return "21";
    }
}
