/*
 * Requests mode 01 PID 40 and names the result as the 41-60 support range under the shared
 * available-PIDs label.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * 01 40: which of the PIDs 41-60 the ECUs support.
 */
public class AvailablePidsCommand_41_60 extends AvailablePidsCommand {

    public AvailablePidsCommand_41_60() {
        super("01 40");
    }

    @Override
    public String getName() {
        return AvailableCommandNames.AVAILABLE_PIDS.getValue() + " 41-60";
    }

    @Override
    protected String[] getDemoCoreCommands() {
        // The demo ends in FE, so its last bit is clear and the demo reports no support beyond PID
        // 60.
        return new String[]{"41 40 FF FF FF FE"};
    }
}
