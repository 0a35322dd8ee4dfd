package com.obmeren.obd.obdcommands.commands.protocol;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Mode 04: clears the emission trouble codes of the ECUs the current header addresses. The ECU
 * confirms with 44.
 */
public class ResetCustomTroubleCodesCommand extends ObdCommand {

    public ResetCustomTroubleCodesCommand() {
        super("04");
    }

    @Override
    protected void performCalculations() {
    }

    @Override
    public String getFormattedResult(Context context) {
        return rawData == null ? "" : rawData;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.RESET_CUSTOM_TROUBLE_CODES.getValue();
    }

    @Override
    public String getCommandName(Context context) {
        return context.getString(AvailableCommandNames.RESET_CUSTOM_TROUBLE_CODES.getName());
    }

    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"44"};
    }
}
