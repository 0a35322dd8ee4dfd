/*
 * Charts the equivalence ratio of one sensor of PIDs 0x34-0x3B, which the base already returns as
 * the value.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.OxygenSensor34_3B;

/**
 * Fuel-air equivalence ratio (lambda) of a wide range oxygen sensor of PIDs 0x34-0x3B, for charts.
 */
public class OxygenSensor34Command_FuelAirRatio extends OxygenSensor34Command {

    public OxygenSensor34Command_FuelAirRatio(OxygenSensor34_3B sensor) {
        super(sensor, AvailableCommandNames.OXYGEN_SENSOR_34_FUEL_AIR_RATIO);
    }

    @Override
    public String getFormattedResult(Context context) {
        // The ratio has no unit, so an empty unit is passed and only the number is shown.
        return formatValue(value, getValueFormat(), "");
    }
}
