/*
 * Reads the presence mask of PID 0x13 with four sensors per bank; the demo 0x33 reads as sensors 1
 * and 2 in both banks.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Oxygen sensors present in 2 banks, PID 0x13: bits A0-A3 bank 1 sensors 1-4, A4-A7 bank 2.
 */
public class OxygenSensorsPresentIn2BanksCommand extends OxygenSensorsPresentCommand {

    public OxygenSensorsPresentIn2BanksCommand() {
        super(0x13, AvailableCommandNames.OXYGEN_SENSORS_PRESENT_IN_2_BANKS, 4);
    }

    @Override
    protected String getDemoData() {
        return "33";
    }
}
