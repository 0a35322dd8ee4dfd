package com.obmeren.obd.obdcommands.commands.temperature;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.commands.SystemOfUnits;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.utils.units.Temperature;

/**
 * A temperature in degrees Celsius, by default A - 40; shown in the unit chosen in the settings.
 */
public abstract class TemperatureCommand extends PidCommand implements SystemOfUnits {

    protected TemperatureCommand(int pid, AvailableCommandNames commandName) {
        super(pid, commandName);
    }

    protected TemperatureCommand(int pid, AvailableCommandNames commandName, String variant, int variantName) {
        super(pid, commandName, variant, variantName);
    }

    @Override
    protected int getDataSize() {
        return 1;
    }

    @Override
    protected float calculate() {
        return dataByte(0) - 40;
    }

    /**
     * Degrees Fahrenheit.
     */
    @Override
    public float getImperialUnit() {
        return value * 1.8f + 32;
    }

    private static Temperature getUnit(Context context) {
        return getUnitSetting(context, PREF_UNIT_TEMPERATURE, Temperature.values());
    }

    @Override
    public String getFormattedResult(Context context) {
        Temperature unit = getUnit(context);
        // The first unit is the metric one.
        float shown = unit.ordinal() == 0 ? value : getImperialUnit();
        return formatValue(shown, getValueFormat(), unit.getSymbol(context));
    }

    @Override
    public String getResultUnit(Context context) {
        return getUnit(context).getSymbol(context);
    }
}
