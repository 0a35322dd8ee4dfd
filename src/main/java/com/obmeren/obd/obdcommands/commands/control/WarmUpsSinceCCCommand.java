/*
 * Adds only PID 0x30 and a demo reply; the calculation is left to PidCommand. The demo byte 0x0C
 * is 12.
 */
package com.obmeren.obd.obdcommands.commands.control;

import com.obmeren.obd.obdcommands.commands.PidCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Warm-ups since the codes were cleared, PID 0x30: A.
 */
public class WarmUpsSinceCCCommand extends PidCommand {

    public WarmUpsSinceCCCommand() {
        super(0x30, AvailableCommandNames.WARM_UPS_SINCE_CC);
    }

    @Override
    protected String getDemoData() {
        return "0C";
    }
}
