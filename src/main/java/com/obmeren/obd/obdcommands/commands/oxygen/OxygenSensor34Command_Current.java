/*
 * Charts the current of one sensor of PIDs 0x34-0x3B by making the secondary quantity the charted
 * value and unit.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.OxygenSensor34_3B;

/**
 * Current of a wide range oxygen sensor of PIDs 0x34-0x3B, for charts.
 */
public class OxygenSensor34Command_Current extends OxygenSensor34Command {

    public OxygenSensor34Command_Current(OxygenSensor34_3B sensor) {
        super(sensor, AvailableCommandNames.OXYGEN_SENSOR_34_CURRENT);
    }

    @Override
    protected float calculate() {
        // The base calculate sets both ratio and secondary, so it runs first; the current then
        // replaces the ratio as the value.
        super.calculate();
        return secondary;
    }

    @Override
    public String getResultUnit(Context context) {
        // Uses the secondary unit so the chart is labelled in milliamperes, not with the ratio's
        // empty unit.
        return getSecondaryUnit(context);
    }

    @Override
    public String getFormattedResult(Context context) {
        return formatValue(value, getValueFormat(), getResultUnit(context));
    }
}
