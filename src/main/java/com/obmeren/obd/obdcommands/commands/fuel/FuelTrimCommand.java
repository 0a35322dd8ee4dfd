/*
 * One class serves all fuel trims. The FuelTrim value and its name array go to PercentageCommand
 * together with the base PID 0x06.
 */
package com.obmeren.obd.obdcommands.commands.fuel;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PercentageCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.enums.FuelTrim;

/**
 * Short or long term fuel trim of a bank, PIDs 0x06-0x09: (A - 128) * 100 / 128 %.
 */
public class FuelTrimCommand extends PercentageCommand {

    public FuelTrimCommand(FuelTrim fuelTrim) {
        super(0x06, AvailableCommandNames.FUEL_TRIM, fuelTrim, R.array.obd_fuel_trims);
    }

    @Override
    protected float calculate() {
        // The demo 0x83 = 131 gives (131 - 128) * 100 / 128, about 2.3 %.
        return signedPercentage(dataByte(0));
    }

    @Override
    protected String getDemoData() {
        return "83";
    }
}
