/*
 * Base of the temperature readings. It decodes Celsius from the first data byte and formats the
 * value in the unit stored under PREF_UNIT_TEMPERATURE. The Fahrenheit value is worked out once
 * and handed to the shared SystemOfUnits helpers with the Temperature units. Subclasses give only
 * the PID, or a first PID with a variant, and their demo byte.
 */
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

    /**
     * For ranges of PIDs with one command per variant; the first PID and the variant enum are
     * passed on to PidCommand.
     */
    protected TemperatureCommand(int firstPid, AvailableCommandNames commandName, Enum<?> variant, int variantNames) {
        super(firstPid, commandName, variant, variantNames);
    }

    @Override
    protected float calculate() {
        // One byte gives 0 to 255, so the result ranges from -40 to 215 °C.
        return dataByte(0) - 40;
    }

    /**
     * Degrees Fahrenheit.
     */
    @Override
    public float getImperialUnit() {
        // Works on the already decoded Celsius value, so calculate must have run; 91 °C gives
        // 195.8 °F.
        return value * 1.8f + 32;
    }

    @Override
    public String getFormattedResult(Context context) {
        // Both the Celsius value and its Fahrenheit form are handed over, and the helper picks one
        // by the saved unit setting.
        return formatInUnit(context, PREF_UNIT_TEMPERATURE, Temperature.values(), getImperialUnit());
    }

    @Override
    public String getResultUnit(Context context) {
        // Reads the same setting as getFormattedResult, so the unit symbol always matches the
        // shown number.
        return getUnit(context, PREF_UNIT_TEMPERATURE, Temperature.values()).getSymbol(context);
    }
}
