/*
 * Shared decoding for wide range oxygen sensors, working on four data bytes. calculate stores the
 * ratio and then the subclass's secondary quantity in fields, and returns the ratio as the value.
 * The chart subclasses can then pick either field. The combined text shows both, for example "λ
 * 1.000; " followed by the secondary with its unit.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

import java.util.Locale;

/**
 * Wide range oxygen sensor: fuel-air equivalence ratio (lambda) from A, B and a second quantity
 * from C, D. The value is the ratio.
 */
public abstract class WideRangeOxygenSensorCommand extends PidCommand {

    /**
     * Both fields are set on every calculate and stay at their last values until the next reply is
     * decoded.
     */
    protected float ratio;
    protected float secondary;

    protected WideRangeOxygenSensorCommand(int firstPid, AvailableCommandNames commandName, Enum<?> sensor, int sensorNames) {
        super(firstPid, commandName, sensor, sensorNames);
    }

    protected abstract float calculateSecondary();

    protected abstract String getSecondaryUnit(Context context);

    @Override
    protected int getDataSize() {
        // Four bytes, A to D: two for the ratio and two for the secondary quantity.
        return 4;
    }

    @Override
    protected float calculate() {
        // The ratio is computed first and returned, while secondary is kept aside for subclasses
        // that chart it instead.
        ratio = equivalenceRatio(0);
        secondary = calculateSecondary();
        return ratio;
    }

    @Override
    protected String getValueFormat() {
        return "%.3f";
    }

    @Override
    public String getFormattedResult(Context context) {
        // The default locale decides the decimal sign here, so the text may read "1,000" on some
        // devices.
        return String.format(Locale.getDefault(), "λ %.3f; ", ratio)
                + formatValue(secondary, "%.3f", getSecondaryUnit(context));
    }
}
