/*
 * Reads engine coolant temperature from PID 0x05 with the default A - 40 rule; the demo 0x83 = 131
 * gives 91 °C.
 */
package com.obmeren.obd.obdcommands.commands.temperature;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Engine coolant temperature, PID 0x05: A - 40 °C.
 */
public class EngineCoolantTemperatureCommand extends TemperatureCommand {

    public EngineCoolantTemperatureCommand() {
        super(0x05, AvailableCommandNames.ENGINE_COOLANT_TEMPERATURE);
    }

    @Override
    protected String getDemoData() {
        return "83";
    }
}
