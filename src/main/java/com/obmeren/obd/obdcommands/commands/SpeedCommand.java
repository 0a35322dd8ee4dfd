/*
 * Reads vehicle speed as one byte of km/h and shows it in km/h or mph, depending on the speed
 * preference.
 */
package com.obmeren.obd.obdcommands.commands;

import android.content.Context;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.utils.units.Speed;

/**
 * Vehicle speed, PID 0x0D: A km/h; shown in the unit chosen in the settings.
 */
public class SpeedCommand extends PidCommand implements SystemOfUnits {

    public SpeedCommand() {
        super(0x0D, AvailableCommandNames.SPEED);
    }

    /**
     * Miles per hour.
     */
    @Override
    public float getImperialUnit() {
        // The demo byte 0x3C is 60 km/h, which gives 37.3 mph.
        return value * 0.621371f;
    }

    @Override
    public String getFormattedResult(Context context) {
        return formatInUnit(context, PREF_UNIT_SPEED, Speed.values(), getImperialUnit());
    }

    @Override
    public String getResultUnit(Context context) {
        // Uses the same key and unit list as getFormattedResult, so the shown unit matches the
        // number.
        return getUnit(context, PREF_UNIT_SPEED, Speed.values()).getSymbol(context);
    }

    @Override
    protected String getDemoData() {
        return "3C";
    }
}
