/*
 * Charts the short term fuel trim of one sensor of PIDs 0x14-0x1B as a percentage with one
 * decimal, by reusing the base decoding and picking its trim field.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.OxygenSensor15_1B;

/**
 * Short term fuel trim of an oxygen sensor of PIDs 0x14-0x1B, for charts (0 when the sensor is not
 * used for trim).
 */
public class OxygenSensor15Command_ShortTermFuelTrim extends OxygenSensor15Command {

    public OxygenSensor15Command_ShortTermFuelTrim(OxygenSensor15_1B sensor) {
        super(sensor, AvailableCommandNames.OXYGEN_SENSOR_15_SHORT_TERM_FUEL_TRIM);
    }

    @Override
    protected float calculate() {
        // The base calculation fills shortTermFuelTrim from the reply, so it must run first;
        // returning the field without it would give a stale or zero trim.
        super.calculate();
        return shortTermFuelTrim;
    }

    @Override
    protected String getValueFormat() {
        return "%.1f";
    }

    @Override
    public String getResultUnit(Context context) {
        return context.getString(R.string.unit_percent);
    }

    @Override
    public String getFormattedResult(Context context) {
        return formatValue(value, getValueFormat(), getResultUnit(context));
    }
}
