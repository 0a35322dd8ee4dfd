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

    private static final String PREF_UNIT_DISTANCE = "pref_unit_distance";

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
        return dataWord(0);
    }

    /**
     * Miles.
     */
    @Override
    public float getImperialUnit() {
        return value * 0.621371f;
    }

    private static Distance getUnit(Context context) {
        return getUnitSetting(context, PREF_UNIT_DISTANCE, Distance.values());
    }

    @Override
    public String getFormattedResult(Context context) {
        Distance unit = getUnit(context);
        // The first unit is the metric one.
        float shown = unit.ordinal() == 0 ? value : getImperialUnit();
        return formatValue(shown, getValueFormat(), unit.getSymbol(context));
    }

    @Override
    public String getResultUnit(Context context) {
        return getUnit(context).getSymbol(context);
    }

    @Override
    protected String getDemoData() {
        return "00 2A";
    }
}
