/*
 * Reads the commanded equivalence ratio as one two-byte word from PID 0x44 and prints it with
 * three decimals.
 */
package com.obmeren.obd.obdcommands.commands.control;

import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Commanded fuel-air equivalence ratio (lambda), PID 0x44: (256A + B) * 2 / 65536.
 */
public class EquivalentRatioCommand extends PidCommand {

    public EquivalentRatioCommand() {
        super(0x44, AvailableCommandNames.EQUIVALENT_RATIO);
    }

    @Override
    protected int getDataSize() {
        // The ratio is a single 16-bit word, so two data bytes are needed.
        return 2;
    }

    @Override
    protected float calculate() {
        return equivalenceRatio(0);
    }

    @Override
    protected String getValueFormat() {
        return "%.3f";
    }

    @Override
    protected String getDemoData() {
        // By the class formula, 0x8000 = 32768, and 32768 * 2 / 65536 gives 1.000.
        return "80 00";
    }
}
