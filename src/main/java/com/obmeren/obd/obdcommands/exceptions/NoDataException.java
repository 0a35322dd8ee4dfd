/*
 * A substring check: "NO DATA" normalizes to NODATA, which may appear anywhere in the reply.
 */
package com.obmeren.obd.obdcommands.exceptions;

import com.obmeren.obd.obdcommands.R;

/**
 * Reply "NO DATA": the ECU did not answer the request.
 */
public class NoDataException extends ResponseException {

    public NoDataException() {
        super("NODATA", false, R.string.error_no_data);
    }
}
