package com.obmeren.obd.obdcommands.commands.control;

import com.obmeren.obd.obdcommands.commands.protocol.ObdProtocolCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * Sets the header of the next requests (AT SH). Takes either the whole AT command of a car
 * profile or the header alone.
 */
public class ObdSetHeaderCommand extends ObdProtocolCommand {

    public ObdSetHeaderCommand(String headerCommand) {
        super(headerCommand.trim().toUpperCase().startsWith("AT") ? headerCommand.trim() : "AT SH " + headerCommand.trim(),
                AvailableCommandNames.OBD_SET_HEADER);
    }

    @Override
    public String getName() {
        return super.getName() + " " + cmd;
    }
}
