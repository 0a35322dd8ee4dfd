/*
 * Treats its sub-commands as alternatives: the whole command reports success and shows its
 * formatted result as soon as any sub-command has status 1, and otherwise falls back to the
 * inherited status and result text.
 */
package com.obmeren.obd.obdcommands.commands;

import android.content.Context;

/**
 * Runs alternative requests of which an ECU knows one, and succeeds when any of them was
 * answered. Each request keeps its own error reply instead of throwing it, so the next one runs.
 */
public abstract class AlternativesMultiCommand extends ObdMultiCommand {

    protected AlternativesMultiCommand(String cmd) {
        super(cmd);
    }

    private boolean anyAnswered() {
        for (ObdCommand command : getCommands()) {
            // Status 1 means ran without error; with no sub-commands nothing counts as answered.
            if (command.getResultStatus() == 1) return true;
        }
        return false;
    }

    @Override
    public String getCommandResult(Context context) {
        return anyAnswered() ? getFormattedResult(context) : super.getCommandResult(context);
    }

    @Override
    public int getResultStatus() {
        return anyAnswered() ? 1 : super.getResultStatus();
    }
}
