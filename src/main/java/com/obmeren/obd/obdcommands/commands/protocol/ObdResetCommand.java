/*
 * Resets the adapter; its reply, the version text, is shown trimmed as the result.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

/**
 * AT Z: resets the adapter, which answers with its version ("ELM327 v1.5").
 */
public class ObdResetCommand extends ObdProtocolCommand {

    public ObdResetCommand() {
        super("AT Z", AvailableCommandNames.OBD_RESET);
    }

    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"ELM327 v1.5"};
    }
}
