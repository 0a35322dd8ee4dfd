/*
 * A substring check on the normalized reply, so STOPPED anywhere in a multi-line reply counts.
 */
package com.obmeren.obd.obdcommands.exceptions;

import com.obmeren.obd.obdcommands.R;

/**
 * Reply "STOPPED": the request was interrupted by a character sent to the adapter.
 */
public class StoppedException extends ResponseException {

    public StoppedException() {
        super("STOPPED", false, R.string.error_stopped);
    }
}
