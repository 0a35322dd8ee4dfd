/*
 * Defines what a screen needs from a command: its localized name, its result text and a success
 * flag.
 */
package com.obmeren.obd.obdcommands.commands;

import android.content.Context;

/**
 * What the screens show of a command: its name, its result text and whether it succeeded.
 */
public interface ObdCommandResult {

    String getCommandResult(Context context);

    String getCommandName(Context context);

    /**
     * 1 when the command ran without error, 0 otherwise.
     */
    int getResultStatus();
}
