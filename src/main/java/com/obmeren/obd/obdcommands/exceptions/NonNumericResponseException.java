/*
 * Thrown by command code with the offending data rather than matched against replies; isError is
 * always false.
 */
package com.obmeren.obd.obdcommands.exceptions;

import com.obmeren.obd.obdcommands.R;

/**
 * The data left after the headers are removed is not hex. A ResponseException, so the protocol
 * search skips such a protocol instead of stopping.
 */
public class NonNumericResponseException extends ResponseException {

    private final String data;

    public NonNumericResponseException(String data) {
        super("", false, R.string.error_non_numeric);
        this.data = data;
    }

    @Override
    public boolean isError(String response) {
        // The base call still records the response, but getMessage here does not use it.
        super.isError(response);
        return false;
    }

    @Override
    public String getMessage() {
        // Reports the data given to the constructor instead of the base message built from command
        // and response.
        return "Error reading response: " + data;
    }
}
