/*
 * Charts the equivalence ratio of one sensor of PIDs 0x24-0x2B, which the base already returns as
 * the value.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.OxygenSensor24_2B;

/**
 * Fuel-air equivalence ratio (lambda) of a wide range oxygen sensor of PIDs 0x24-0x2B, for charts.
 */
public class OxygenSensor24Command_FuelAirRatio extends OxygenSensor24Command {

    public OxygenSensor24Command_FuelAirRatio(OxygenSensor24_2B sensor) {
        super(sensor, AvailableCommandNames.OXYGEN_SENSOR_24_FUEL_AIR_RATIO);
    }

    @Override
    public String getFormattedResult(Context context) {
        // The ratio has no unit, so an empty unit is passed and "1.000" is shown alone.
        return formatValue(value, getValueFormat(), "");
    }
}
