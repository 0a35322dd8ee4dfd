/*
 * One class serves all catalyst sensors. The CatalystTemperature value and the sensor name array
 * go to TemperatureCommand together with the base PID 0x3C.
 */
package com.obmeren.obd.obdcommands.commands.fuel;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.temperature.TemperatureCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.CatalystTemperature;

/**
 * Catalyst temperature of a bank and sensor, PIDs 0x3C-0x3F: (256A + B) / 10 - 40 °C.
 */
public class CatalystTemperatureCommand extends TemperatureCommand {

    public CatalystTemperatureCommand(CatalystTemperature sensor) {
        super(0x3C, AvailableCommandNames.CATALYST_TEMPERATURE, sensor, R.array.obd_catalyst_sensors);
    }

    @Override
    protected int getDataSize() {
        return 2;
    }

    @Override
    protected float calculate() {
        // The demo word 0x1C20 = 7200 gives 7200 / 10 - 40 = 680.0 °C.
        return dataWord(0) / 10f - 40;
    }

    @Override
    protected String getValueFormat() {
        return "%.1f";
    }

    @Override
    protected String getDemoData() {
        return "1C 20";
    }
}
