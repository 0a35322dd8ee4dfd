/*
 * Reads a two-byte distance in kilometres and shows it in km or miles, depending on the distance
 * preference; the protected constructor lets another PID with the same encoding reuse it.
 */
package com.obmeren.obd.obdcommands.commands.control;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.commands.SystemOfUnits;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.utils.units.Distance;

/**
 * Distance traveled with the MIL on, PID 0x21: 256A + B km; shown in the unit chosen in the
 * settings.
 */
public class DistanceMILOnCommand extends PidCommand implements SystemOfUnits {

    public DistanceMILOnCommand() {
        this(0x21, AvailableCommandNames.DISTANCE_MIL_ON);
    }

    protected DistanceMILOnCommand(int pid, AvailableCommandNames commandName) {
        super(pid, commandName);
    }

    @Override
    protected int getDataSize() {
        return 2;
    }

    @Override
    protected float calculate() {
        // Demo bytes 00 2A give 0 * 256 + 42 = 42 km, which the default "%.0f" format shows as 26
        // in miles.
        return dataWord(0);
    }

    /**
     * Miles.
     */
    @Override
    public float getImperialUnit() {
        return value * 0.621371f;
    }

    @Override
    public String getFormattedResult(Context context) {
        return formatInUnit(context, PREF_UNIT_DISTANCE, Distance.values(), getImperialUnit());
    }

    @Override
    public String getResultUnit(Context context) {
        // Same key and unit list as getFormattedResult, so the unit label matches the converted
        // number.
        return getUnit(context, PREF_UNIT_DISTANCE, Distance.values()).getSymbol(context);
    }

    @Override
    protected String getDemoData() {
        return "00 2A";
    }
}
