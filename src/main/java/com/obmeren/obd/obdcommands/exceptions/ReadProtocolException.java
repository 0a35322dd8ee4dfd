/*
 * Carries only the user-facing string. isError records the reply and always returns false, so this
 * never claims a response.
 */
package com.obmeren.obd.obdcommands.exceptions;

import com.obmeren.obd.obdcommands.R;

/**
 * The reply could not be read: no line of the active ECU, no positive reply or too few bytes.
 * It is recorded by the command, never matched against a reply.
 */
public class ReadProtocolException extends ResponseException {

    public ReadProtocolException() {
        super("", false, R.string.error_read_protocol);
    }

    @Override
    public boolean isError(String response) {
        super.isError(response);
        return false;
    }
}
