/*
 * Turns on reply headers in the adapter; it keeps the base behaviour, showing the trimmed reply
 * and a demo reply of "OK".
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * AT H1: the adapter shows the header (ECU id) of every reply line.
 */
public class HeadersOnCommand extends ObdProtocolCommand {

    public HeadersOnCommand() {
        super("AT H1", AvailableCommandNames.HEADERS_ON);
    }
}
