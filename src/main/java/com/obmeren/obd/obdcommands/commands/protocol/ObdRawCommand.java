/*
 * Sends any command text through the adapter path, so the reply is kept uncut and shown trimmed.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Sends any text and keeps the whole reply: every line with its header, so the ECU ids can be
 * read from it. Error replies still throw.
 */
public class ObdRawCommand extends ObdProtocolCommand {

    public ObdRawCommand(String command) {
        super(command, AvailableCommandNames.OBD_RAW);
    }
}
