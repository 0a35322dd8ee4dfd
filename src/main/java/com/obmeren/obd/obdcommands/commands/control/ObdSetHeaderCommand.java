/*
 * Sends one header-setting AT command. Unlike its base, it logs an error reply instead of letting
 * it escape, so a sequence of headers can go on past one that failed. getName appends the sent
 * command, so each log line shows which header was tried.
 */
package com.obmeren.obd.obdcommands.commands.control;

import com.obmeren.obd.obdcommands.commands.protocol.ObdProtocolCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;
import com.obmeren.obd.obdcommands.exceptions.ResponseException;
import com.obmeren.obd.obdcommands.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets the header of the next requests (AT SH). Takes either the whole AT command of a car
 * profile or the header alone.
 */
public class ObdSetHeaderCommand extends ObdProtocolCommand {

    public ObdSetHeaderCommand(String headerCommand) {
        // Input that starts with AT in any case is sent trimmed but otherwise unchanged. Anything
        // else gets AT SH in front, for example "7E0" becomes "AT SH 7E0".
        super(headerCommand.trim().toUpperCase().startsWith("AT") ? headerCommand.trim() : "AT SH " + headerCommand.trim(),
                AvailableCommandNames.OBD_SET_HEADER);
    }

    /**
     * An error reply is recorded in the result status instead of thrown: the caller then skips the
     * resets of a header that was not set and goes on with the next one.
     */
    @Override
    public void run(InputStream in, OutputStream out) throws IOException, InterruptedException {
        try {
            super.run(in, out);
        } catch (ResponseException e) {
            Logger.log("#run -> " + getName() + ": " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return super.getName() + " " + cmd;
    }
}
