/*
 * Decodes a supported-PID bitmap reply that may come from several ECUs. matchLinesWithEcuId groups
 * the reply rows by the ECU id found between the given offsets. fillBuffer strips the headers from
 * each grouped row, keeps the last stripped row per ECU, and ORs the bytes of all rows into one
 * hex string that fills buffer. performCalculations then turns every byte after the first two into
 * a map from hex PID to a supported flag, counting from one past the PID in cmd.
 * getAvailablePidsByEcu decodes a single ECU's stored row the same way.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.exceptions.NonNumericResponseException;
import com.obmeren.obd.obdcommands.exceptions.ReadProtocolException;
import com.obmeren.obd.obdcommands.session.Ecu;
import com.obmeren.obd.obdcommands.session.Session;
import com.obmeren.obd.obdcommands.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AvailablePidsCommand class. It reads which PIDs are supported by the ECUs.
 *
 */
public abstract class AvailablePidsCommand extends ObdCommand {

    /**
     * Maps a hex PID string, uppercase and unpadded such as "1" or "1F", to whether its bit was
     * set; it stays null until performCalculations runs.
     */
    protected Map<String, Boolean> availablePids;
    /**
     * Maps each session ECU id, in its original case, to that ECU's unique rows joined by
     * newlines; each call to matchLinesWithEcuId rebuilds it.
     */
    private Map<String, String> ecuResponseLineMap;
    /**
     * Maps an ECU id to the header-stripped hex that fillBuffer last produced for that ECU.
     */
    private Map<String, String> ecuRowHexMap;

    /**
     * <p>Constructor for AvailablePidsCommand.</p>
     *
     * @param command a {@link String} object.
     */
    public AvailablePidsCommand(String command) {
        super(command);
    }


    /**
     * Rows shorter than end are skipped. When no row matches any ECU, a one-row reply is accepted
     * as the active ECU's, while a reply with several rows sets thrownException without throwing
     * it and still returns the first row.
     */
    @Override
    protected String matchLinesWithEcuId(String[] responseList, int start, int end) {
        ecuResponseLineMap = new HashMap<>();
        ecuRowHexMap = new HashMap<>();
        Ecu[] ecuArray = Session.getInstance().getEcuArray();
        // Remove row duplicates
        Set<String> uniqRows = new LinkedHashSet<>(Arrays.asList(responseList));
        for (Ecu ecu : ecuArray) {
            String ecuId = ecu.getId();
            for (String row : uniqRows) {
                if (row.length() >= end) {
                    String rowEcuId = row.substring(start, end);
                    if (rowEcuId.equalsIgnoreCase(ecuId)) {
                        // Rows are joined with a newline so that fillBuffer can split one ECU's
                        // rows apart again.
                        String tmpEcuLine = ecuResponseLineMap.containsKey(ecuId) && ecuResponseLineMap.get(ecuId) != null ? ecuResponseLineMap.get(ecuId) + "\n" : "";
                        tmpEcuLine += row;
                        ecuResponseLineMap.put(ecuId, tmpEcuLine);
                    }
                }
            }
        }

        String defaultEcuId = Session.getInstance().getActiveEcu().getId();

        if (ecuResponseLineMap.size() == 0) {
            if (responseList.length == 0) {
                return "";
            }
            ecuResponseLineMap.put(defaultEcuId, responseList[0]);
            if (responseList.length == 1) {
                return responseList[0];
            } else {
                Logger.log("#matchLinesWithEcuId() -> " + getName() + ": ecu response has not ECU id");
                thrownException = new ReadProtocolException();
                return responseList[0];
            }
        }
        // Other ECUs may have answered while the active one did not; the first row then stands in,
        // so the returned value is never null.
        if (!ecuResponseLineMap.containsKey(defaultEcuId)) {
            ecuResponseLineMap.put(defaultEcuId, responseList[0]);
        }
        return ecuResponseLineMap.get(defaultEcuId);
    }


    @Override
    protected void fillBuffer() {
        // rawData is overwritten row by row so that removeHeaders works on one line at a time; the
        // finally block puts it back.
        String savedRawData = rawData;
        String tmpRawData = "";
        try {
            int maxLineLength;
            if (ecuResponseLineMap != null && ecuResponseLineMap.size() > 0) {
                for (Map.Entry<String, String> pair : ecuResponseLineMap.entrySet()) {
                    String ecuRows[] = pair.getValue().split("\n");
                    for (String line : ecuRows) {
                        StringBuilder parsedData = new StringBuilder();
                        rawData = line;
                        removeHeaders();
                        // Each row of an ECU overwrites the one before it, so only that ECU's last
                        // row is kept.
                        ecuRowHexMap.put(pair.getKey(), rawData);
                        // The longer of the two strings sets the loop length, and the shorter side
                        // is read as byte 0 beyond its end.
                        if (rawData.length() > tmpRawData.length()) {
                            maxLineLength = rawData.length();
                        } else {
                            maxLineLength = tmpRawData.length();
                        }
                        int begin = 0;
                        int end = 2;
                        // OR the bytes of this row into the bytes combined so far
                        while (end <= maxLineLength) {
                            String firstByte = tmpRawData.length() < end ? "0" : tmpRawData.substring(begin, end);
                            String secondByte = rawData.length() < end ? "0" : rawData.substring(begin, end);
                            int firstByteValue = Integer.decode("0x" + firstByte);
                            int secondByteValue = Integer.decode("0x" + secondByte);
                            // For example, a combined "4100BE1F" and a row "41009818" give 41, 00,
                            // BE|98 = BE and 1F|18 = 1F, so a PID counts as supported when any ECU
                            // reports it.
                            parsedData.append(String.format("%02X", (firstByteValue | secondByteValue)));
                            begin = end;
                            end += 2;
                        }
                        tmpRawData = parsedData.toString();
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing failure lands here, such as Integer.decode throwing
            // NumberFormatException on a non-hex pair; the entries are logged and the unparsed
            // reply is used instead.
            StringBuilder builder = new StringBuilder(ecuResponseLineMap.size());
            builder.append("Data: ");
            for (Map.Entry<String, String> entry : ecuResponseLineMap.entrySet()) {
                builder.append(entry.getKey());
                builder.append(": ");
                builder.append(entry.getValue());
            }
            builder.append("\n");
            builder.append("Throws: ").append(e.getMessage());
            Logger.log("#fillBuffer() -> Can't pars rows in response.\n" + builder.toString());
            // Fall back to the unparsed response
            tmpRawData = savedRawData;
        } finally {
            // This runs after both paths, so rawData is restored and buffer is refilled from
            // either the combined hex or the raw text.
            rawData = savedRawData;
            // Data may have echo or informative text
            // like "SEARCHING..." or error messages, so we
            // remove them, in order to leave only the hex data returned
            // by the OBD service.
            String hexData = tmpRawData
                    .replaceAll("\\s", "")//removes all [ \t\n\x0B\f\r]
                    .replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");

            // Only uppercase hex passes, and at least one digit is needed: when no row matched,
            // tmpRawData stays empty and this check throws.
            if (!hexData.matches("([0-9A-F])+")) {
                Logger.log("#fillBuffer -> " + getName() + " command throw: NonNumericResponseException");
                throw new NonNumericResponseException(hexData);
            }
            // read string each two chars
            buffer.clear();
            int begin = 0;
            int end = 2;
            // Pairs are read from left to right, and a trailing odd digit is dropped.
            while (end <= hexData.length()) {
                buffer.add(Integer.decode("0x" + hexData.substring(begin, end)));
                begin = end;
                end += 2;
            }
            Logger.log("#fillBuffer -> " + getName() + ": " + buffer.toString());
        }
    }

    @Override
    protected void performCalculations() {
        availablePids = getAvailablePids(buffer);
    }


    /**
     * For example, cmd "01 20" becomes "0120", its part from index 2 is "20", so start = 0x20 + 1
     * = 33, whose key is "21".
     */
    private Map<String, Boolean> getAvailablePids(List<Integer> buffer) {
        // Calculate which commands are available
        String tmpCmd = cmd.replaceAll("\\s", ""); // Need to extract the mode
        // and command from the
        // command sent
        int start = Integer.parseInt(tmpCmd.substring(2, tmpCmd.length()),
                16) + 1;
        // The capacity holds one entry per bit; with fewer than two bytes it turns negative and
        // HashMap throws IllegalArgumentException.
        Map<String, Boolean> newAvailablePids = new HashMap<>(8 * (buffer.size() - 2));
        // Bytes 0 and 1 are skipped, so bitmap bits start at byte 2.
        for (int dataIndex = 2; dataIndex < buffer.size(); dataIndex++) {

            int currentByteValue = buffer.get(dataIndex);

            // Bits are read from most significant down: with start 1 and byte 0xBE (10111110), PID
            // "1" is true, "2" false, "3" through "7" true and "8" false.
            for(int bitIndex=7; bitIndex>=0; bitIndex--){
                newAvailablePids.put(Integer.toHexString(start).toUpperCase(),
                        ( ( (1 << bitIndex) & currentByteValue ) != 0 ) );
                start++;
            }

        }
        return newAvailablePids;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedResult(final Context ctx) {
        StringBuilder res = new StringBuilder();

        // Lines follow HashMap order, not PID order.
        for (String pid : availablePids.keySet()) {
            res.append(pid);
            res.append(": ");
            res.append(availablePids.get(pid));
            res.append("\n");
        }

        return res.toString();
    }

    /**
     * Decodes only this ECU's last stored row, without ORing in the other ECUs; the id is matched
     * case-sensitively, and null comes back when it is absent.
     */
    public Map<String, Boolean> getAvailablePidsByEcu(String id) {
        if (ecuRowHexMap.containsKey(id)) {
            String tmpBuffer = ecuRowHexMap.get(id);
            List<Integer> ecuBuffer = new ArrayList<>();
            int begin = 0;
            int end = 2;
            while (end <= tmpBuffer.length()) {
                ecuBuffer.add(Integer.decode("0x" + tmpBuffer.substring(begin, end)));
                begin = end;
                end += 2;
            }
            return getAvailablePids(ecuBuffer);
        }
        return null;
    }

    public Map<String, Boolean> getAvailablePids() {
        return availablePids;
    }
}
