/*
 * Reads intake air temperature from PID 0x0F with the default A - 40 rule; the demo 0x3C = 60
 * gives 20 °C.
 */
package com.obmeren.obd.obdcommands.commands.temperature;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Intake air temperature, PID 0x0F: A - 40 °C.
 */
public class AirIntakeTemperatureCommand extends TemperatureCommand {

    public AirIntakeTemperatureCommand() {
        super(0x0F, AvailableCommandNames.AIR_INTAKE_TEMPERATURE);
    }

    @Override
    protected String getDemoData() {
        return "3C";
    }
}
