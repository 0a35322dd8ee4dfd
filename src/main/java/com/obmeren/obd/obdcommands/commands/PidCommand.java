/*
 * Requests a mode 01 PID, finds the data bytes in the reply buffer and turns them into a metric
 * float kept in value, which the formatting methods read, optionally converted to the unit set in
 * the preferences. A run ends in performCalculations, which checks the buffer length before
 * calculate reads any byte. The same class builds its demo reply from getDemoData and names itself
 * with an optional variant such as a bank or sensor.
 */
package com.obmeren.obd.obdcommands.commands;

import android.content.Context;

import androidx.annotation.ArrayRes;
import androidx.annotation.StringRes;
import androidx.preference.PreferenceManager;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.utils.units.Unit;

import java.util.Locale;

/**
 * Base of the mode 01 data commands (PID 0xNN, "01 NN"), which also work after switchToMode2.
 * Subclasses give the formula (by default one data byte, A), the value format and unit, and the
 * data bytes of their demo answer.
 */
public abstract class PidCommand extends ObdCommand {

    // Keys of the unit settings (data.SettingsHelper), stored as the unit enum's ordinal.
    protected static final String PREF_UNIT_TEMPERATURE = "pref_unit_temperature";
    /**
     * These keys are stored as strings, hence the parseInt in getUnit.
     */
    protected static final String PREF_UNIT_SPEED = "pref_unit_speed";
    protected static final String PREF_UNIT_DISTANCE = "pref_unit_distance";

    private final AvailableCommandNames commandName;
    private final Enum<?> variant;
    /**
     * Display names indexed by the variant's ordinal; 0 when there is no variant.
     */
    @ArrayRes
    private final int variantNames;

    /**
     * Metric value from the last successful run, 0 before.
     */
    protected float value;

    protected PidCommand(int pid, AvailableCommandNames commandName) {
        this(pid, commandName, null, 0);
    }

    /**
     * For commands of a bank or sensor: the variants' PIDs follow firstPid in the enum's order,
     * and variantNames holds their display names in the same order.
     */
    protected PidCommand(int firstPid, AvailableCommandNames commandName, Enum<?> variant, @ArrayRes int variantNames) {
        // Example: firstPid 0x14 with a variant of ordinal 2 sends "01 16"; without a variant the
        // PID is sent as is.
        super(String.format("01 %02X", variant == null ? firstPid : firstPid + variant.ordinal()));
        this.commandName = commandName;
        this.variant = variant;
        this.variantNames = variantNames;
    }

    /**
     * Index of data byte A in the buffer: a mode 02 reply carries the frame number before it.
     */
    protected int getDataStart() {
        // For "41 0C 1A F8" byte A sits at index 2 after the mode and PID bytes; a "42 0C 00 ..."
        // reply puts the frame byte first, moving A to 3.
        return cmd.startsWith("02") ? 3 : 2;
    }

    protected int dataByte(int index) {
        return buffer.get(getDataStart() + index);
    }

    protected int dataWord(int index) {
        // Big-endian: bytes 0x04 0xD2 give 4 * 256 + 210 = 1234.
        return dataByte(index) * 256 + dataByte(index + 1);
    }

    protected static float percentage(int a) {
        // 0 gives 0 and 255 gives 100.
        return a * 100f / 255f;
    }

    /**
     * Fuel trim style percentage: -100 (lean) .. 99.2 (rich).
     */
    protected static float signedPercentage(int a) {
        // 128 gives 0, 0 gives -100 and 255 gives 99.2.
        return (a - 128) * 100f / 128f;
    }

    /**
     * Fuel-air equivalence ratio (lambda) of the word at the given data index.
     */
    protected float equivalenceRatio(int index) {
        // A word of 32768 gives 1.0; the range runs from 0 to just under 2.
        return dataWord(index) * 2f / 65536f;
    }

    /**
     * Number of data bytes (A, B, ...) the formula needs.
     */
    protected int getDataSize() {
        return 1;
    }

    /**
     * Computes the value from the data bytes; the buffer already holds getDataSize() of them.
     */
    protected float calculate() {
        return dataByte(0);
    }

    /**
     * Data bytes of the demo answer, e.g. "1A F8".
     */
    protected abstract String getDemoData();

    @Override
    protected void performCalculations() {
        // Checked before calculate so a short reply is rejected instead of read past its end.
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
        // Uses the device locale, so the decimal separator may be a comma.
        String result = String.format(Locale.getDefault(), format, number);
        // A null or empty unit leaves the bare number, with no trailing space.
        return unit == null || unit.isEmpty() ? result : result + " " + unit;
    }

    /**
     * The unit chosen in the settings under key; units[0], the metric one, when unset or
     * unreadable.
     */
    protected static Unit getUnit(Context context, String key, Unit[] units) {
        int ordinal;
        try {
            // A non-numeric value, or an entry stored as another type, throws a RuntimeException
            // here and falls back to 0.
            ordinal = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0"));
        } catch (RuntimeException e) {
            ordinal = 0;
        }
        // Out-of-range ordinals also fall back: with two units, "1" picks units[1] and "5" picks
        // units[0].
        return units[ordinal >= 0 && ordinal < units.length ? ordinal : 0];
    }

    /**
     * For commands with SystemOfUnits: the value in the unit chosen in the settings.
     */
    protected String formatInUnit(Context context, String key, Unit[] units, float imperialValue) {
        Unit unit = getUnit(context, key, units);
        // Compares by identity with units[0]: the metric choice shows value unconverted, any other
        // shows the caller's precomputed imperialValue.
        return formatValue(unit == units[0] ? value : imperialValue, getValueFormat(), unit.getSymbol(context));
    }

    /**
     * Text of a status byte with at most one bit set: names[n] for bit n, "" for none.
     */
    protected static String getBitStatus(Context context, int status, @StringRes int... names) {
        if (status == 0)
            return "";
        for (int i = 0; i < names.length; i++) {
            // Example: status 4 gives names[2]; status 3 has two bits set, matches no name and
            // gives the unknown-value text with 3.
            if (status == 1 << i)
                return context.getString(names[i]);
        }
        return context.getString(R.string.obd_unknown_value, status);
    }

    @Override
    protected String[] getDemoCoreCommands() {
        // "01 0C" answers "41 0C <data>", "02 0C" answers "42 0C 00 <data>" (frame 0).
        String reply = "4" + cmd.substring(1) + (cmd.startsWith("02") ? " 00 " : " ") + getDemoData();
        return new String[]{reply};
    }

    @Override
    public String getName() {
        // Non-localized name: the command name's value, plus the enum constant's name for a
        // variant.
        return variant == null ? commandName.getValue() : commandName.getValue() + " " + variant.name();
    }

    @Override
    public String getCommandName(Context context) {
        String name = context.getString(commandName.getName());
        // variantNames must have an entry at the variant's ordinal, or the array lookup throws.
        return variant == null ? name
                : name + " (" + context.getResources().getStringArray(variantNames)[variant.ordinal()] + ")";
    }
}
