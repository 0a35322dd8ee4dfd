/*
 * Sends a mode request, groups the reply lines by the ECU id in their headers, and decodes only
 * this command's ECU into codes such as P0133. matchLinesWithEcuId must run first on a reply: it
 * sets headerLength and ecuLines, which performCalculations then reads. Header removal and buffer
 * filling do nothing, because the lines must keep their headers for grouping and are cut here
 * instead. Subclasses change the request, the message decoding or the demo reply.
 */
package com.obmeren.obd.obdcommands.commands.control;

import android.content.Context;

import com.obmeren.obd.obdcommands.R;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.exceptions.ReadProtocolException;
import com.obmeren.obd.obdcommands.session.Session;
import com.obmeren.obd.obdcommands.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the stored trouble codes (mode 03) of one ECU. The reply may span several lines (non-CAN:
 * up to 3 codes per line) or several ISO-TP frames (CAN: first frame 1x, consecutive frames 2x).
 */
public class TroubleCodesCommand extends ObdCommand {

    /**
     * Indexed by the top two bits of a code's first hex digit.
     */
    private static final char[] DTC_TYPES = {'P', 'C', 'B', 'U'};

    private final AvailableCommandNames commandName;
    /**
     * May be null. Then no lines count as this command's own, and calculation throws.
     */
    protected final String ecuId;
    /**
     * Filled by addCode in reply order and cleared at the start of each calculation.
     */
    protected final List<String> codes = new ArrayList<>();
    /**
     * Response lines grouped by the ECU id in their header, in the order received.
     */
    protected final Map<String, List<String>> ecuLines = new LinkedHashMap<>();
    /**
     * The header width in characters. It is set during line matching and used later to cut the
     * header off every line.
     */
    private int headerLength;

    public TroubleCodesCommand(String ecuId) {
        this("03", ecuId, AvailableCommandNames.TROUBLE_CODES);
    }

    protected TroubleCodesCommand(String command, String ecuId, AvailableCommandNames commandName) {
        super(command);
        this.ecuId = ecuId;
        this.commandName = commandName;
    }

    /**
     * Keeps every line of this command's ECU. The id sits in columns start to end, and the header
     * ends there too (non-CAN 3 bytes, CAN 11-bit 3 digits, CAN 29-bit 8 digits). With no such
     * line the whole reply is kept, so checkForErrors can still see NO DATA and the like.
     */
    @Override
    protected String matchLinesWithEcuId(String[] lines, int startIndex, int endIndex) {
        // Stored before grouping, because decodeEcuLines runs later and cuts each line at this
        // column.
        headerLength = endIndex;
        // Cleared so that lines from an earlier reply never mix into this one.
        ecuLines.clear();
        for (String line : lines) {
            // After trimming, a line counts only if it is longer than the header and its header
            // part is all hex. Text lines such as NO DATA or a prompt are therefore skipped.
            line = line.trim();
            // The checksum of a non-CAN line is not checked (the demo sends "ZZ").
            if (line.length() > endIndex && line.substring(0, endIndex).matches("[0-9A-Fa-f]+")) {
                // Upper-cased so ids that differ only in case fall into one group and match
                // getOwnLines, which upper-cases ecuId as well.
                String id = line.substring(startIndex, endIndex).toUpperCase();
                if (!ecuLines.containsKey(id)) {
                    ecuLines.put(id, new ArrayList<String>());
                }
                ecuLines.get(id).add(line.toUpperCase());
            }
        }
        List<String> own = getOwnLines();
        // With ecuId 10 and lines from ECUs 10 and 18, only the lines from 10 are returned. If
        // nothing came from 10, the raw lines are joined instead.
        return String.join("\n", own == null ? Arrays.asList(lines) : own);
    }

    /**
     * The lines this command decodes, or null when none came.
     */
    protected List<String> getOwnLines() {
        // Returns null both for a null ecuId and for an id absent from the reply.
        // performCalculations treats both as no reply.
        return ecuId == null ? null : ecuLines.get(ecuId.toUpperCase());
    }

    /**
     * Does nothing, so the lines keep their headers for grouping; decodeEcuLines cuts them by
     * headerLength.
     */
    @Override
    protected void removeHeaders() {
    }

    /**
     * Does nothing, because the codes are built from ecuLines rather than from a byte buffer.
     */
    @Override
    protected void fillBuffer() {
    }

    @Override
    protected void performCalculations() {
        // Cleared first so a failing run leaves no codes from the previous one.
        codes.clear();
        List<String> own = getOwnLines();
        if (own == null) {
            Logger.log("#performCalculations -> " + getName() + ": no reply from ECU " + ecuId);
            // The exception is assigned to thrownException before it is thrown, so the failure
            // remains recorded on the command.
            throw thrownException = new ReadProtocolException();
        }
        decodeEcuLines(own);
    }

    /**
     * Decodes one ECU's lines: every non-CAN line is a message of its own (its last byte is the
     * checksum), CAN frames are joined into one message first.
     */
    protected void decodeEcuLines(List<String> lines) {
        String prefix = getResponsePrefix();
        // The session's protocol decides the framing, so Session must already hold a protocol when
        // this runs.
        boolean can = Session.getInstance().getProtocol().isCanProtocol();
        List<String> messages = new ArrayList<>();
        if (can) {
            messages.add(joinCanFrames(lines));
        } else {
            for (String line : lines) {
                // Cuts the header and the last two characters, which are the checksum byte.
                // Math.max keeps the end at or after the start. A line no longer than header plus
                // checksum therefore gives an empty message instead of throwing.
                messages.add(line.substring(headerLength, Math.max(headerLength, line.length() - 2)));
            }
        }
        for (String message : messages) {
            // Every message must begin with the response prefix and contain only upper-case hex.
            // An empty or foreign message aborts the whole decode, even when other messages were
            // fine.
            if (!message.startsWith(prefix) || !message.matches("[0-9A-F]*")) {
                Logger.log("#decodeEcuLines -> " + getName() + ": unexpected message " + message);
                throw thrownException = new ReadProtocolException();
            }
            // For example, the message 43013302 34C158 loses its prefix 43, and the rest, 013302
            // 34C158 without spaces, goes to decodeMessage.
            decodeMessage(message.substring(prefix.length()), can);
        }
    }

    /**
     * Joins ISO-TP frames after the header: single frame 0L, first frame 1LLL, consecutive 2N.
     */
    private String joinCanFrames(List<String> lines) {
        // A new single frame or first frame restarts the data. Only the last one and the
        // consecutive frames after it are kept.
        StringBuilder data = new StringBuilder();
        int length = -1;
        for (String line : lines) {
            String frame = line.substring(headerLength);
            // A frame shorter than one byte has no type, so it is skipped.
            if (frame.length() < 2) continue;
            char type = frame.charAt(0);
            if (type == '0') {
                // Single frame: one hex digit gives the byte count, and the data starts at the
                // second byte.
                length = Integer.parseInt(frame.substring(1, 2), 16);
                data.setLength(0);
                data.append(frame.substring(2));
            } else if (type == '1' && frame.length() >= 4) {
                // First frame: three hex digits give the byte count. A first frame shorter than
                // four characters is ignored.
                length = Integer.parseInt(frame.substring(1, 4), 16);
                data.setLength(0);
                data.append(frame.substring(4));
            } else if (type == '2') {
                // Consecutive frame: the sequence digit is dropped, and the order is not checked.
                data.append(frame.substring(2));
            }
        }
        // Padding past the declared count is cut, so a length of 6 keeps 12 hex digits. With no 0
        // or 1 frame, length stays -1 and nothing is cut.
        if (length >= 0 && data.length() > length * 2) {
            data.setLength(length * 2);
        }
        return data.toString();
    }

    /**
     * Decodes the data after the response mode. On CAN the first byte is the number of codes.
     */
    protected void decodeMessage(String data, boolean can) {
        // On CAN, i starts at 2 to skip the count byte. Each code is four hex digits, and a
        // trailing partial group is ignored. For example, the non-CAN data 01330234C158 gives
        // P0133, P0234 and U0158.
        for (int i = can ? 2 : 0; i + 4 <= data.length(); i += 4) {
            addCode(data.substring(i, i + 4));
        }
    }

    protected void addCode(String hex) {
        // The word 0000 fills unused slots of a reply and never becomes a code.
        if (!hex.equals("0000")) {
            codes.add(decodeDtc(hex));
        }
    }

    /**
     * Two bytes: the top 2 bits give P/C/B/U, the next 2 the first digit, the rest 3 hex digits;
     * "0133" gives P0133, "C158" gives U0158.
     */
    protected static String decodeDtc(String hex) {
        // The input must be at least four hex digits, or parsing or substring throws. For example,
        // 1234 has first digit 1: 1 >> 2 = 0 picks P and 1 & 3 = 1, giving P1234.
        int first = Integer.parseInt(hex.substring(0, 1), 16);
        return DTC_TYPES[first >> 2] + Integer.toString(first & 3) + hex.substring(1, 4).toUpperCase();
    }

    /**
     * "03" gives "43", "0A" gives "4A", "02 02" gives "4202".
     */
    protected String getResponsePrefix() {
        // Whitespace is removed and the first digit is replaced by 4, which turns the request mode
        // into its reply mode.
        String command = cmd.replaceAll("\\s", "").toUpperCase();
        return "4" + command.substring(1);
    }

    /**
     * Returns the field itself, so the next calculation clears and refills the list the caller
     * holds.
     */
    public List<String> getCodes() {
        return codes;
    }

    @Override
    public String getFormattedResult(Context context) {
        return formatCodes(context, codes);
    }

    /**
     * One code a line.
     */
    static String formatCodes(Context context, List<String> codes) {
        // An empty list shows the localized no-codes text instead of an empty string.
        return codes.isEmpty() ? context.getString(R.string.dtc_no_codes) : String.join("\n", codes);
    }

    @Override
    public String getName() {
        return commandName.getValue();
    }

    @Override
    public String getCommandName(Context context) {
        return context.getString(commandName.getName());
    }

    /**
     * The emulator session is non-CAN with ECU 10; the second line is the same message's
     * continuation with three more codes.
     */
    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"43 01 33 02 34 C1 58 ZZ\n80 F1 10 43 04 20 00 00 00 00"};
    }
}
