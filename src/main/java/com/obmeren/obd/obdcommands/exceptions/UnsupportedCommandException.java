/*
 * Recognizes negative replies by checking each line in full instead of searching for a substring.
 */
package com.obmeren.obd.obdcommands.exceptions;

import com.obmeren.obd.obdcommands.R;

import java.util.regex.Pattern;

/**
 * Negative reply "7F &lt;service&gt; 11|12|31": the ECU does not support the service, the
 * sub-function or the PID. The line holds only these three bytes, after the header (CAN id and
 * length 03, or a non-CAN header and checksum) when headers are on, so data bytes do not match.
 */
public class UnsupportedCommandException extends ResponseException {

    /**
     * The first branch is an optional 3- or 8-digit CAN id plus length 03, then 7F, the service
     * byte and a code. The second is six header hex digits, the same three bytes and two checksum
     * characters. For example, "7E8 03 7F 01 12" becomes 7E8037F0112 and matches.
     */
    private static final Pattern NEGATIVE_REPLY = Pattern.compile(
            "(([0-9A-F]{3}|[0-9A-F]{8})03)?7F[0-9A-F]{2}(11|12|31)|[0-9A-F]{6}7F[0-9A-F]{2}(11|12|31)[0-9A-Z]{2}");

    public UnsupportedCommandException() {
        super("7F", false, R.string.error_unsupported_command);
    }

    @Override
    public boolean isError(String response) {
        super.isError(response);
        if (response == null) {
            return false;
        }
        // Each line must match entirely, so a 7F among other data bytes does not count; the base
        // "7F" substring check is never used.
        for (String line : response.split("[\r\n]+")) {
            if (NEGATIVE_REPLY.matcher(normalize(line)).matches()) {
                return true;
            }
        }
        return false;
    }
}
