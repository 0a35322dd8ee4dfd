package com.obmeren.obd.obdcommands.commands.control;

import android.content.Context;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Reads the permanent trouble codes (mode 0A) of one ECU, decoded as the stored ones.
 */
public class PermanentTroubleCodesCommand extends TroubleCodesCommand {

    public PermanentTroubleCodesCommand(String ecuId) {
        super("0A", ecuId);
    }

    @Override
    public String getName() {
        return AvailableCommandNames.PERMANENT_TROUBLE_CODES.getValue();
    }

    @Override
    public String getCommandName(Context context) {
        return context.getString(AvailableCommandNames.PERMANENT_TROUBLE_CODES.getName());
    }

    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"4A 00 00 00 00 00 00"};
    }
}
