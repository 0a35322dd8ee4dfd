/*
 * Requests mode 01 PID 00 and names the result as the 01-20 support range under the shared
 * available-PIDs label.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * 01 00: which of the PIDs 01-20 the ECUs support.
 */
public class AvailablePidsCommand_01_20 extends AvailablePidsCommand {

    public AvailablePidsCommand_01_20() {
        super("01 00");
    }

    @Override
    public String getName() {
        return AvailableCommandNames.AVAILABLE_PIDS.getValue() + " 01-20";
    }

    @Override
    protected String[] getDemoCoreCommands() {
        // All bits are set in the demo, including the last one that tells the next range, 21-40,
        // is also supported.
        return new String[]{"41 00 FF FF FF FF"};
    }
}
