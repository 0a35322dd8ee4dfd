/*
 * This is the mode 0A variant of the stored-code reader, with response prefix 4A. Its demo reply
 * holds only zero words, which addCode skips, so no codes are listed.
 */
package com.obmeren.obd.obdcommands.commands.control;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Reads the permanent trouble codes (mode 0A) of one ECU, decoded as the stored ones.
 */
public class PermanentTroubleCodesCommand extends TroubleCodesCommand {

    public PermanentTroubleCodesCommand(String ecuId) {
        super("0A", ecuId, AvailableCommandNames.PERMANENT_TROUBLE_CODES);
    }

    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"4A 00 00 00 00 00 00"};
    }
}
