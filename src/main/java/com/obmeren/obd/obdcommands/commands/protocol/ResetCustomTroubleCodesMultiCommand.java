/*
 * Clears manufacturer trouble codes by sending two alternative requests in order: the KWP2000 form
 * first, then the UDS form. Each request is a private ClearCodesCommand, which logs error replies
 * instead of throwing. Each keeps only the reply text from the positive code 54 on, or notes a
 * ReadProtocolException when 54 is missing. This outer command decodes nothing and shows no text
 * itself, so the outcome lies in the per-request results.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.AlternativesMultiCommand;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.exceptions.ReadProtocolException;
import com.obmeren.obd.obdcommands.exceptions.ResponseException;
import com.obmeren.obd.obdcommands.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Clears the manufacturer ("other") trouble codes by KWP2000 clearDiagnosticInformation (14 FF 00)
 * and UDS ClearDiagnosticInformation (14 FF FF FF). An ECU knows one of them, so the clear counts
 * as done when either is confirmed (54).
 */
public class ResetCustomTroubleCodesMultiCommand extends AlternativesMultiCommand {

    public ResetCustomTroubleCodesMultiCommand() {
        // The first request's text is passed as the command of the whole group.
        super("14 FF 00");
    }

    @Override
    protected List<ObdCommand> createCommandList() {
        // The list order is the send order. The KWP2000 form runs first, and a new pair is built
        // on every call.
        List<ObdCommand> list = new ArrayList<>();
        list.add(new ClearCodesCommand("14 FF 00"));
        list.add(new ClearCodesCommand("14 FF FF FF"));
        return list;
    }

    @Override
    protected void performCalculations() {
    }

    @Override
    public String getFormattedResult(Context context) {
        return "";
    }

    @Override
    public String getName() {
        return AvailableCommandNames.RESET_CUSTOM_TROUBLE_CODES_MULTI.getValue();
    }

    @Override
    public String getCommandName(Context context) {
        return context.getString(AvailableCommandNames.RESET_CUSTOM_TROUBLE_CODES_MULTI.getName());
    }

    /**
     * One clear request; an error reply is recorded and the next request still runs.
     */
    private static class ClearCodesCommand extends ObdCommand {

        private static final String POSITIVE_REPLY = "54";

        ClearCodesCommand(String command) {
            super(command);
        }

        @Override
        public void run(InputStream in, OutputStream out) throws IOException, InterruptedException {
            try {
                // Only ResponseException is caught and logged. Other exceptions still propagate,
                // so a failed link ends the sequence.
                super.run(in, out);
            } catch (ResponseException e) {
                Logger.log("#run -> " + getName() + ": " + e.getMessage());
            }
        }

        /**
         * The request does not start with 0, so the base keeps the header; the data starts at
         * the positive reply.
         */
        @Override
        protected void removeHeaders() {
            // Upper-casing lets a lower-case reply still match. For rawData "7E80154", index is 5
            // and the data becomes "54".
            int index = rawData.toUpperCase().indexOf(POSITIVE_REPLY);
            if (index < 0) {
                // The missing confirmation is stored but not thrown, so the second request still
                // runs and the failure can be read afterwards.
                thrownException = new ReadProtocolException();
                return;
            }
            rawData = rawData.substring(index);
        }

        @Override
        protected void fillBuffer() {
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
            // The request text is appended so log lines tell the two requests apart, for example
            // "... 14 FF 00".
            return AvailableCommandNames.RESET_CUSTOM_TROUBLE_CODES_MULTI.getValue() + " " + cmd;
        }
    }
}
