/*
 * Charts the voltage of one sensor of PIDs 0x14-0x1B, keeping the base calculation as the charted
 * value.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.OxygenSensor15_1B;

/**
 * Voltage of an oxygen sensor of PIDs 0x14-0x1B, for charts.
 */
public class OxygenSensor15Command_Voltage extends OxygenSensor15Command {

    public OxygenSensor15Command_Voltage(OxygenSensor15_1B sensor) {
        super(sensor, AvailableCommandNames.OXYGEN_SENSOR_15_VOLTAGE);
    }

    /**
     * Only the single charted value is shown, with the base format and unit, so the label matches
     * the chart.
     */
    @Override
    public String getFormattedResult(Context context) {
        return formatValue(value, getValueFormat(), getResultUnit(context));
    }
}
