package com.obmeren.obd.obdcommands.commands;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.preference.PreferenceManager;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

import java.util.Locale;

/**
 * Base of the mode 01 data commands (PID 0xNN, "01 NN"), which also work after switchToMode2.
 * Subclasses give the number of data bytes, the formula, the value format and unit, and the data
 * bytes of their demo answer.
 */
public abstract class PidCommand extends ObdCommand {

    // Keys of the unit settings (data.SettingsHelper), stored as the unit enum's ordinal.
    protected static final String PREF_UNIT_TEMPERATURE = "pref_unit_temperature";
    protected static final String PREF_UNIT_SPEED = "pref_unit_speed";

    private final AvailableCommandNames commandName;
    private final String variant;
    @StringRes
    private final int variantName;

    /**
     * Metric value from the last successful run, 0 before.
     */
    protected float value;

    protected PidCommand(int pid, AvailableCommandNames commandName) {
        this(pid, commandName, null, 0);
    }

    /**
     * For commands built from an enum (bank, sensor): the variant keeps names of variants apart.
     */
    protected PidCommand(int pid, AvailableCommandNames commandName, String variant, @StringRes int variantName) {
        super(String.format("01 %02X", pid));
        this.commandName = commandName;
        this.variant = variant;
        this.variantName = variantName;
    }

    /**
     * Index of data byte A in the buffer: a mode 02 reply carries the frame number before it.
     */
    protected int getDataStart() {
        return cmd.startsWith("02") ? 3 : 2;
    }

    protected int dataByte(int index) {
        return buffer.get(getDataStart() + index);
    }

    protected int dataWord(int index) {
        return dataByte(index) * 256 + dataByte(index + 1);
    }

    protected static float percentage(int a) {
        return a * 100f / 255f;
    }

    /**
     * Fuel trim style percentage: -100 (lean) .. 99.2 (rich).
     */
    protected static float signedPercentage(int a) {
        return (a - 128) * 100f / 128f;
    }

    /**
     * Fuel-air equivalence ratio (lambda) of the word at the given data index.
     */
    protected float equivalenceRatio(int index) {
        return dataWord(index) * 2f / 65536f;
    }

    /**
     * Number of data bytes (A, B, ...) the formula needs.
     */
    protected abstract int getDataSize();

    /**
     * Computes the value from the data bytes; the buffer already holds getDataSize() of them.
     */
    protected abstract float calculate();

    /**
     * Data bytes of the demo answer, e.g. "1A F8".
     */
    protected abstract String getDemoData();

    @Override
    protected void performCalculations() {
        checkBufferSize(getDataStart() + getDataSize());
        value = calculate();
    }

    @Override
    public float getNumericResult() {
        return value;
    }

    protected String getValueFormat() {
        return "%.0f";
    }

    @Override
    public String getFormattedResult(Context context) {
        return formatValue(value, getValueFormat(), getResultUnit(context));
    }

    protected static String formatValue(float number, String format, String unit) {
        String result = String.format(Locale.getDefault(), format, number);
        return unit == null || unit.isEmpty() ? result : result + " " + unit;
    }

    /**
     * Ordinal of the unit chosen in the settings; 0 (the first, metric unit) when unset or
     * unreadable.
     */
    protected static int getUnitSetting(Context context, String key) {
        try {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0"));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The unit chosen in the settings, or the first one when the stored ordinal is out of range.
     */
    protected static <T> T getUnitSetting(Context context, String key, T[] units) {
        int ordinal = getUnitSetting(context, key);
        return units[ordinal >= 0 && ordinal < units.length ? ordinal : 0];
    }

    @Override
    protected String[] getDemoCoreCommands() {
        // "01 0C" answers "41 0C <data>", "02 0C" answers "42 0C 00 <data>" (frame 0).
        String reply = "4" + cmd.substring(1) + (cmd.startsWith("02") ? " 00 " : " ") + getDemoData();
        return new String[]{reply};
    }

    @Override
    public String getName() {
        return variant == null ? commandName.getValue() : commandName.getValue() + " " + variant;
    }

    @Override
    public String getCommandName(Context context) {
        String name = context.getString(commandName.getName());
        return variantName == 0 ? name : name + " (" + context.getString(variantName) + ")";
    }
}
