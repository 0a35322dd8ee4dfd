/*
 * Reads ambient air temperature from PID 0x46 with the default A - 40 rule; the demo 0x3A = 58
 * gives 18 °C.
 */
package com.obmeren.obd.obdcommands.commands.temperature;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Ambient air temperature, PID 0x46: A - 40 °C.
 */
public class AmbientAirTemperatureCommand extends TemperatureCommand {

    public AmbientAirTemperatureCommand() {
        super(0x46, AvailableCommandNames.AMBIENT_AIR_TEMPERATURE);
    }

    @Override
    protected String getDemoData() {
        return "3A";
    }
}
