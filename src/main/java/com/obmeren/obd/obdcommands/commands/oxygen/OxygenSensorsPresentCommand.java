/*
 * Turns the one-byte presence mask into readable text listing, per bank, the sensor numbers whose
 * bits are set. The subclasses fix the PID and how many sensors each bank has. Bank b, sensor s
 * maps to bit b * sensorsPerBank + s, so the banks follow each other from bit 0. Banks with no set
 * bit are left out, and an all-zero mask gives the "no sensors" text.
 */
package com.obmeren.obd.obdcommands.commands.oxygen;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Oxygen sensors present: one bit of A per sensor, banks in turn from bit 0.
 */
public abstract class OxygenSensorsPresentCommand extends PidCommand {

    /**
     * Expected to divide 8 and be non-zero, since the loop runs 8 / sensorsPerBank banks; 4 gives
     * 2 banks and 2 gives 4 banks.
     */
    private final int sensorsPerBank;

    protected OxygenSensorsPresentCommand(int pid, AvailableCommandNames commandName, int sensorsPerBank) {
        super(pid, commandName);
        this.sensorsPerBank = sensorsPerBank;
    }

    /**
     * For example "Bank 1: 1, 2; Bank 2: 1" (sensor numbers per bank).
     */
    @Override
    public String getFormattedResult(Context context) {
        // Only the low eight bits are tested, so anything above bit 7 in the value is ignored.
        int present = (int) value;
        StringBuilder result = new StringBuilder();
        for (int bank = 0; bank < 8 / sensorsPerBank; bank++) {
            StringBuilder sensors = new StringBuilder();
            for (int sensor = 0; sensor < sensorsPerBank; sensor++) {
                // With 4 sensors per bank and a mask of 0x33, bits 0, 1, 4 and 5 are set, giving
                // "Bank 1: 1, 2; Bank 2: 1, 2".
                if ((present & (1 << (bank * sensorsPerBank + sensor))) != 0)
                    sensors.append(sensors.length() == 0 ? "" : ", ").append(sensor + 1);
            }
            if (sensors.length() > 0) {
                result.append(result.length() == 0 ? "" : "; ")
                        .append(context.getString(R.string.obd_bank_sensors, bank + 1, sensors.toString()));
            }
        }
        return result.length() == 0 ? context.getString(R.string.obd_no_oxygen_sensors) : result.toString();
    }
}
