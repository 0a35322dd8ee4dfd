/*
 * Base for commands the adapter answers itself. It overrides the ECU parsing steps with no-ops, so
 * the raw reply stays as the result. Subclasses give the command text and a name from
 * AvailableCommandNames, and may override cleanResponse or performCalculations to read their
 * reply. In demo mode, replies are served from getDemoCoreCommands in turn, without a header.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.enums.AvailableCommandNames;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Base of the adapter (AT) commands. They run before any Session exists and their replies ("OK",
 * "ELM327 v1.5") are text, so no ECU line is chosen, no header removed and no buffer filled.
 */
public abstract class ObdProtocolCommand extends ObdCommand {

    /**
     * Gives both the fixed name from getName and the localized name from the string resource.
     */
    private final AvailableCommandNames commandName;

    public ObdProtocolCommand(String command, AvailableCommandNames commandName) {
        super(command);
        this.commandName = commandName;
    }

    @Override
    protected void findProperEcuResponseLine() {
    }

    @Override
    protected void removeHeaders() {
    }

    @Override
    protected void fillBuffer() {
    }

    @Override
    protected void performCalculations() {
    }

    @Override
    public String getFormattedResult(Context context) {
        // rawData is null before a run, so an empty string is shown then.
        return rawData == null ? "" : rawData.trim();
    }

    @Override
    public String getName() {
        return commandName.getValue();
    }

    @Override
    public String getCommandName(Context context) {
        // getName() of the enum entry is used as a string resource id here, while getValue() gives
        // the fixed name.
        return context.getString(commandName.getName());
    }

    /**
     * The adapter answers AT commands itself: the demo reply has no ECU header.
     */
    @Override
    public InputStream getDemoStream(int requestCount) {
        String[] replies = getDemoCoreCommands();
        // Replies cycle by request count; with the four voltage demos, request 5 gets index 1. The
        // array must not be empty, or the modulo divides by zero.
        return new ByteArrayInputStream(replies[requestCount % replies.length].getBytes());
    }

    @Override
    protected String[] getDemoCoreCommands() {
        return new String[]{"OK"};
    }
}
