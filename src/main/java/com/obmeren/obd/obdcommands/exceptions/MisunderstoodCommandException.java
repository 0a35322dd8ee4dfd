/*
 * An anchored regex, so only a normalized reply that is exactly "?" matches, not a question mark
 * inside other text.
 */
package com.obmeren.obd.obdcommands.exceptions;

import com.obmeren.obd.obdcommands.R;

/**
 * Reply "?": the adapter did not understand the command.
 */
public class MisunderstoodCommandException extends ResponseException {

    public MisunderstoodCommandException() {
        super("^\\?$", true, R.string.error_misunderstood_command);
    }
}
