/*
 * Overrides isError because an empty message would be contained in every reply. Here only a null
 * or whitespace-only reply counts; the base call just records it.
 */
package com.obmeren.obd.obdcommands.exceptions;

import com.obmeren.obd.obdcommands.R;

/**
 * The adapter sent nothing but the prompt.
 */
public class EmptyResponseException extends ResponseException {

    public EmptyResponseException() {
        super("", false, R.string.error_empty_response);
    }

    @Override
    public boolean isError(String response) {
        super.isError(response);
        return response == null || response.trim().isEmpty();
    }
}
