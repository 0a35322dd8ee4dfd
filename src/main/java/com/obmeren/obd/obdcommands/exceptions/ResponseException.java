/*
 * Base of the adapter error checks. A subclass passes a text or a regex, and isError normalizes
 * the reply and searches it. The last checked reply, together with the command set through
 * setCommand, forms getMessage, and errorResult gives the string shown to the user.
 */
package com.obmeren.obd.obdcommands.exceptions;

import androidx.annotation.StringRes;

import java.util.regex.Pattern;

/**
 * An error reply of the ELM327. Each subclass matches one kind of reply. The same instance is
 * reused for every check of a command, so isError keeps only the last response.
 */
public class ResponseException extends RuntimeException {

    private final String message;
    private final boolean matchRegex;
    @StringRes
    private final int errorResult;

    /**
     * Overwritten by every isError call, whether or not it matches; getMessage reports this value.
     */
    private String response;
    private String command;

    /**
     * @param message     the reply text (without spaces and dots) or a regex found in it
     * @param matchRegex  whether message is a regex
     * @param errorResult the string resource shown to the user
     */
    protected ResponseException(String message, boolean matchRegex, @StringRes int errorResult) {
        this.message = message;
        this.matchRegex = matchRegex;
        this.errorResult = errorResult;
    }

    /**
     * Spaces, line breaks and dots are dropped and letters upper-cased, so both the raw ELM327
     * reply and the cleaned one match.
     */
    protected static String normalize(String response) {
        // For example, "NO DATA\r\n" becomes NODATA, "bus init: ...error" becomes BUSINIT:ERROR,
        // and null becomes the empty string.
        return response == null ? "" : response.replaceAll("[\\s.]", "").toUpperCase();
    }

    public boolean isError(String response) {
        this.response = response;
        // A null reply is recorded but is never an error here; subclasses that treat null as an
        // error check it themselves.
        if (response == null) {
            return false;
        }
        String clean = normalize(response);
        if (matchRegex) {
            // Uses find, not matches, so the pattern hits anywhere unless it is anchored. The
            // pattern is compiled again on every call.
            return Pattern.compile(message).matcher(clean).find();
        }
        return clean.contains(message);
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @Override
    public String getMessage() {
        // Prints "null" for the command until setCommand has been called.
        return "Error running " + command + ", response: " + response;
    }

    @StringRes
    public int getErrorResult() {
        return errorResult;
    }
}
