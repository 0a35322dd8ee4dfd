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

    @Override
    protected int getDataSize() {
        return 1;
    }

    @Override
    protected float calculate() {
        return dataByte(0);
    }

    /**
     * Miles per hour.
     */
    @Override
    public float getImperialUnit() {
        return value * 0.621371f;
    }

    private static Speed getUnit(Context context) {
        return getUnitSetting(context, PREF_UNIT_SPEED, Speed.values());
    }

    @Override
    public String getFormattedResult(Context context) {
        Speed unit = getUnit(context);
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
        return "3C";
    }
}
