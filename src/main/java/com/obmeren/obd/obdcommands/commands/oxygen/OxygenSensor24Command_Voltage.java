/*
 * Charts the voltage of one sensor of PIDs 0x24-0x2B by making the secondary quantity the charted
 * value and unit.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.OxygenSensor24_2B;

/**
 * Voltage of a wide range oxygen sensor of PIDs 0x24-0x2B, for charts.
 */
public class OxygenSensor24Command_Voltage extends OxygenSensor24Command {

    public OxygenSensor24Command_Voltage(OxygenSensor24_2B sensor) {
        super(sensor, AvailableCommandNames.OXYGEN_SENSOR_24_VOLTAGE);
    }

    @Override
    protected float calculate() {
        // The base calculate sets both ratio and secondary, so it runs first; then the voltage
        // replaces the ratio as the value.
        super.calculate();
        return secondary;
    }

    @Override
    public String getResultUnit(Context context) {
        // The unit follows the secondary quantity, so the chart axis shows volts rather than the
        // ratio's empty unit.
        return getSecondaryUnit(context);
    }

    @Override
    public String getFormattedResult(Context context) {
        return formatValue(value, getValueFormat(), getResultUnit(context));
    }
}
