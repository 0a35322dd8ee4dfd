/*
 * Normalization removes the spaces from "UNABLE TO CONNECT", so the joined text is what gets
 * searched for.
 */
package com.obmeren.obd.obdcommands.exceptions;

import com.obmeren.obd.obdcommands.R;

/**
 * Reply "UNABLE TO CONNECT": no ECU answered on the selected protocol.
 */
public class UnableToConnectException extends ResponseException {

    public UnableToConnectException() {
        super("UNABLETOCONNECT", false, R.string.error_unable_to_connect);
    }
}
