/*
 * Reads the presence mask of PID 0x1D with two sensors per bank; the demo 0x0F sets bits 0-3,
 * giving sensors 1 and 2 in banks 1 and 2.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Oxygen sensors present in 4 banks, PID 0x1D: bits A0-A1 bank 1 sensors 1-2, A2-A3 bank 2,
 * A4-A5 bank 3, A6-A7 bank 4.
 */
public class OxygenSensorsPresentIn4BanksCommand extends OxygenSensorsPresentCommand {

    public OxygenSensorsPresentIn4BanksCommand() {
        super(0x1D, AvailableCommandNames.OXYGEN_SENSORS_PRESENT_IN_4_BANKS, 2);
    }

    @Override
    protected String getDemoData() {
        return "0F";
    }
}
