/*
 * Replaces the default percentage with the signed form centred on 128, so bytes below 128 give
 * negative values.
 */
package com.obmeren.obd.obdcommands.commands.fuel;

import com.obmeren.obd.obdcommands.commands.PercentageCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * EGR error, PID 0x2D: (A - 128) * 100 / 128 %.
 */
public class EgrErrorCommand extends PercentageCommand {

    public EgrErrorCommand() {
        super(0x2D, AvailableCommandNames.EGR_ERROR);
    }

    @Override
    protected float calculate() {
        // The demo 0x84 = 132 gives (132 - 128) * 100 / 128 = 3.125 %.
        return signedPercentage(dataByte(0));
    }

    @Override
    protected String getDemoData() {
        return "84";
    }
}
