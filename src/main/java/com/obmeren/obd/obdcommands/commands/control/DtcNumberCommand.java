/*
 * Counts the stored trouble codes from the first data byte of the PID 0x01 reply. This is the same
 * byte that the monitor status command reads.
 */
package com.obmeren.obd.obdcommands.commands.control;

import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * The number of stored trouble codes, PID 0x01: A & 0x7F.
 */
public class DtcNumberCommand extends PidCommand {

    public DtcNumberCommand() {
        super(0x01, AvailableCommandNames.DTC_NUMBER);
    }

    @Override
    protected float calculate() {
        // The mask drops the top bit, so the demo byte 0x84 gives 4.
        return dataByte(0) & 0x7F;
    }

    @Override
    protected String getDemoData() {
        return "84 07 65 04";
    }
}
