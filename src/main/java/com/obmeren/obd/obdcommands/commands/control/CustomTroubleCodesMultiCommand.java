/*
 * Sends two manufacturer read requests, one KWP2000 and one UDS, through nested ReadCodesCommand
 * instances, each decoding the fixed-length records of every answering ECU into its own code list.
 * The outer performCalculations merges those lists in request order without duplicates, and
 * getFormattedResult shows the merged list through TroubleCodesCommand.formatCodes. Because each
 * request swallows its ResponseException, AlternativesMultiCommand decides success from whichever
 * request answered; the demo stream replays one canned reply per request in the same order.
 */
package com.obmeren.obd.obdcommands.commands.control;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.AlternativesMultiCommand;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.exceptions.ResponseException;
import com.obmeren.obd.obdcommands.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the manufacturer ("other") trouble codes of every ECU that answers, by KWP2000
 * readDTCByStatus (18 02 FF 00) and UDS ReadDTCInformation (19 02 FF). A request an ECU does not
 * know only leaves that request's error; the codes of the other one are still shown.
 */
public class CustomTroubleCodesMultiCommand extends AlternativesMultiCommand {

    /**
     * Merged codes of both requests, rebuilt on every run.
     */
    private final List<String> codes = new ArrayList<>();

    public CustomTroubleCodesMultiCommand() {
        super("18 02 FF 00");
    }

    @Override
    protected List<ObdCommand> createCommandList() {
        // Record lengths count hex characters: 6 for KWP's two code bytes plus status, 8 for UDS's
        // three bytes plus status. This order is also the order of demo replies and of merged
        // codes.
        List<ObdCommand> list = new ArrayList<>();
        // KWP2000: 58 count [hi lo status]...
        list.add(new ReadCodesCommand("18 02 FF 00", "58", 6, "58 01 12 34 E0"));
        // UDS: 59 02 mask [hi mid lo status]...
        list.add(new ReadCodesCommand("19 02 FF", "5902", 8, "59 02 FF C1 23 00 09"));
        return list;
    }

    @Override
    protected void performCalculations() {
        // LinkedHashSet drops a code found by both requests while keeping first-seen order, so KWP
        // codes come first.
        Set<String> all = new LinkedHashSet<>();
        for (ObdCommand command : getCommands()) {
            all.addAll(((ReadCodesCommand) command).getCodes());
        }
        // Cleared before refilling so a repeated run does not keep codes from the previous one.
        codes.clear();
        codes.addAll(all);
    }

    public List<String> getCodes() {
        return codes;
    }

    @Override
    public String getFormattedResult(Context context) {
        return TroubleCodesCommand.formatCodes(context, codes);
    }

    @Override
    public String getName() {
        return AvailableCommandNames.CUSTOM_TROUBLE_CODES_MULTI.getValue();
    }

    @Override
    public String getCommandName(Context context) {
        return context.getString(AvailableCommandNames.CUSTOM_TROUBLE_CODES_MULTI.getName());
    }

    /**
     * One demo reply per request, each ended by the prompt.
     */
    @Override
    public InputStream getDemoStream(int requestCount) {
        StringBuilder sb = new StringBuilder();
        // requestCount is not used; a fresh command list supplies the replies in request order,
        // and the '>' after each lets every request read up to its own prompt.
        for (ObdCommand command : createCommandList()) {
            sb.append(((ReadCodesCommand) command).getDemoReply()).append('>');
        }
        return new StringBufferInputStream(sb.toString());
    }

    /**
     * One manufacturer read request; collects the codes of all ECUs that answer it.
     */
    private static class ReadCodesCommand extends TroubleCodesCommand {

        private final String responsePrefix;
        /**
         * Length of one record in hex characters, status byte included.
         */
        private final int recordLength;
        /**
         * Reply bytes after the header, used only by getDemoReply.
         */
        private final String demoCore;

        ReadCodesCommand(String command, String responsePrefix, int recordLength, String demoCore) {
            super(command, null, AvailableCommandNames.CUSTOM_TROUBLE_CODES_MULTI);
            this.responsePrefix = responsePrefix;
            this.recordLength = recordLength;
            this.demoCore = demoCore;
        }

        @Override
        public void run(InputStream in, OutputStream out) throws IOException, InterruptedException {
            try {
                // Only ResponseException is caught; IOException and InterruptedException still
                // propagate to the caller.
                super.run(in, out);
            } catch (ResponseException e) {
                // Recorded in thrownException; the next request still runs.
                Logger.log("#run -> " + getName() + ": " + e.getMessage());
            }
        }

        @Override
        protected void performCalculations() {
            // codes here is the list inherited from TroubleCodesCommand, cleared so each run
            // starts empty, then filled ECU by ECU from ecuLines.
            codes.clear();
            for (Map.Entry<String, List<String>> entry : ecuLines.entrySet()) {
                decodeEcuLines(entry.getValue());
            }
        }

        @Override
        protected void decodeMessage(String data, boolean can) {
            // Skips the count (KWP) or the status mask (UDS).
            for (int i = 2; i + recordLength <= data.length(); i += recordLength) {
                // Trace: KWP data "011234E0" holds one record at 2..8, so "1234" goes to
                // decodeDtc; UDS data "FFC1230009" gives "C123". A trailing partial record fails
                // the loop bound and is dropped.
                String code = decodeDtc(data.substring(i, i + 4));
                // A UDS code has a third byte, the failure type.
                if (recordLength == 8 && !data.startsWith("00", i + 4)) {
                    code += "-" + data.substring(i + 4, i + 6);
                }
                // All-zero code bytes are skipped, and a code already found in this request, from
                // any ECU, is kept once.
                if (!data.startsWith("0000", i) && !codes.contains(code)) {
                    codes.add(code);
                }
            }
        }

        @Override
        protected String getResponsePrefix() {
            return responsePrefix;
        }

        String getDemoReply() {
            // The request echo comes first, then fixed header bytes, the core and a trailer.
            return cmd + " 80 F1 10 " + demoCore + " ZZ";
        }

        @Override
        public String getName() {
            // Appending cmd gives the two requests distinct names, as in the log line of run.
            return AvailableCommandNames.CUSTOM_TROUBLE_CODES_MULTI.getValue() + " " + cmd;
        }
    }
}
