/*
 * Requests mode 01 PID 20 and names the result as the 21-40 support range under the shared
 * available-PIDs label.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * 01 20: which of the PIDs 21-40 the ECUs support.
 */
public class AvailablePidsCommand_21_40 extends AvailablePidsCommand {

    public AvailablePidsCommand_21_40() {
        super("01 20");
    }

    @Override
    public String getName() {
        return AvailableCommandNames.AVAILABLE_PIDS.getValue() + " 21-40";
    }

    @Override
    protected String[] getDemoCoreCommands() {
        // All bits are set in the demo, so the next range, 41-60, also reads as supported.
        return new String[]{"41 20 FF FF FF FF"};
    }
}
