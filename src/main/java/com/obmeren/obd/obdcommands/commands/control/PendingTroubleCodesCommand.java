/*
 * This is the mode 07 variant of the stored-code reader. Only the request and the demo reply
 * differ, so the response prefix becomes 47.
 */
package com.obmeren.obd.obdcommands.commands.control;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Reads the pending trouble codes (mode 07) of one ECU, decoded as the stored ones.
 */
public class PendingTroubleCodesCommand extends TroubleCodesCommand {

    public PendingTroubleCodesCommand(String ecuId) {
        super("07", ecuId, AvailableCommandNames.PENDING_TROUBLE_CODES);
    }

    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"47 01 71 00 00 00 00"};
    }
}
