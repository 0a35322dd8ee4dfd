/*
 * Reads the same PID 0x44 word as the equivalence ratio command and multiplies it by the gasoline
 * stoichiometric ratio.
 */
package com.obmeren.obd.obdcommands.commands.fuel;

import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Commanded air-fuel ratio from the commanded equivalence ratio, PID 0x44: lambda * 14.7
 * (stoichiometric ratio of gasoline).
 */
public class CommandedAirFuelRatioCommand extends PidCommand {

    private static final float STOICHIOMETRIC_AIR_FUEL_RATIO = 14.7f;

    public CommandedAirFuelRatioCommand() {
        super(0x44, AvailableCommandNames.COMMANDED_AIR_FUEL_RATIO);
    }

    @Override
    protected int getDataSize() {
        return 2;
    }

    @Override
    protected float calculate() {
        // The demo 0x8000 gives lambda 1.0. Then 1.0 * 14.7 prints as 14.7:1 through the value
        // format.
        return equivalenceRatio(0) * STOICHIOMETRIC_AIR_FUEL_RATIO;
    }

    @Override
    protected String getValueFormat() {
        return "%.1f:1";
    }

    @Override
    protected String getDemoData() {
        return "80 00";
    }
}
