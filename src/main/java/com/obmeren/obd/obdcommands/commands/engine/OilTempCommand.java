/*
 * Adds only PID 0x5C and a demo reply to TemperatureCommand. By the class formula, the demo byte
 * 0x82 = 130 gives 90 °C.
 */
package com.obmeren.obd.obdcommands.commands.engine;

import com.obmeren.obd.obdcommands.commands.temperature.TemperatureCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Engine oil temperature, PID 0x5C: A - 40 °C.
 */
public class OilTempCommand extends TemperatureCommand {

    public OilTempCommand() {
        super(0x5C, AvailableCommandNames.OIL_TEMP);
    }

    @Override
    protected String getDemoData() {
        return "82";
    }
}
