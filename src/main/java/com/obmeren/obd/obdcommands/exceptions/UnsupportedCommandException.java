package com.obmeren.obd.obdcommands.exceptions;

import com.obmeren.obd.obdcommands.R;

import java.util.regex.Pattern;

/**
 * Negative reply "7F &lt;service&gt; 11|12|31": the ECU does not support the service, the
 * sub-function or the PID. The service is taken from the command, so data bytes rarely match.
 */
public class UnsupportedCommandException extends ResponseException {

    public UnsupportedCommandException() {
        super("7F[0-9A-F]{2}(11|12|31)", true, R.string.error_unsupported_command);
    }

    @Override
    public boolean isError(String response) {
        super.isError(response);
        if (response == null) {
            return false;
        }
        String command = getCommand() == null ? "" : getCommand().replaceAll("\\s", "").toUpperCase();
        String service = command.matches("[0-9A-F]{2}.*") ? command.substring(0, 2) : "[0-9A-F]{2}";
        return Pattern.compile("7F" + service + "(11|12|31)").matcher(normalize(response)).find();
    }
}
