/*
 * Sends mode 04 to clear emission trouble codes, and keeps the ECU's raw reply as the result
 * without decoding it. Only ResponseException is caught in run. IOException and
 * InterruptedException still reach the caller, so a broken link or a cancel still stops the
 * caller's sequence. The name comes from a fixed enum entry rather than from the command text.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.exceptions.ResponseException;
import com.obmeren.obd.obdcommands.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Mode 04: clears the emission trouble codes of the ECUs the current header addresses. The ECU
 * confirms with 44.
 */
public class ResetCustomTroubleCodesCommand extends ObdCommand {

    public ResetCustomTroubleCodesCommand() {
        super("04");
    }

    /**
     * An error reply (no ECU at a header, a refusal) is recorded in the result status instead of
     * thrown, so the clearing goes on with the next header.
     */
    @Override
    public void run(InputStream in, OutputStream out) throws IOException, InterruptedException {
        try {
            super.run(in, out);
        } catch (ResponseException e) {
            Logger.log("#run -> " + getName() + ": " + e.getMessage());
        }
    }

    @Override
    protected void performCalculations() {
    }

    @Override
    public String getFormattedResult(Context context) {
        // Null before a run, so empty text is shown then.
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
