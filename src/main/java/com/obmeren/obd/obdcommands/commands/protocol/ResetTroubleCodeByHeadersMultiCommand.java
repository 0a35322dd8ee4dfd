/*
 * Clears trouble codes under the current header and then under each header in the given list. run
 * sends both reset commands first. It then sets each header in turn and repeats both resets after
 * every header command whose status is 1, noting whether any run of either reset reported status
 * 1. If none did, it throws the exception held by resetTroubleCodesMultiCommand. The header
 * command list is built on the first run, reused afterwards and read by getResultStatus, so run
 * has to come first.
 */
package com.obmeren.obd.obdcommands.commands.protocol;

import android.content.Context;

import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.obdcommands.commands.ObdMultiCommand;
import com.obmeren.obd.obdcommands.commands.control.ObdSetHeaderCommand;
import com.obmeren.obd.obdcommands.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ResetTroubleCodeByHeadersMultiCommand extends ObdMultiCommand {

    /**
     * Holds one header string for each ObdSetHeaderCommand that createCommandList builds.
     */
    private final String[] headerCommands;
    private List<ObdCommand> commands;
    private final ObdCommand resetCustomTroubleCodesMultiCommand;
    /**
     * Both reset commands are reused for every header, so their status is the one from their
     * latest run.
     */
    private final ObdCommand resetTroubleCodesMultiCommand;

    public ResetTroubleCodeByHeadersMultiCommand(String[] headerCommands) {
        super("04");
        this.headerCommands = headerCommands;
        resetCustomTroubleCodesMultiCommand = new ResetCustomTroubleCodesMultiCommand();
        resetTroubleCodesMultiCommand = new ResetCustomTroubleCodesCommand();
    }

    @Override
    protected void performCalculations() {

    }

    @Override
    protected void fillBuffer() {

    }

    @Override
    public void readResult(InputStream in) throws IOException {
        // The usual read steps run for this command's own reply; fillBuffer and
        // performCalculations do nothing here.
        readRawData(in);
        writeCmdLogs();
        cleanResponse(rawData);
        checkForErrors();
        fillBuffer();
        performCalculations();
        Logger.log("#readResult -> " + getName() + ": rawData = " + rawData);
    }

    @Override
    protected List<ObdCommand> createCommandList() {
        ArrayList<ObdCommand> commandList = new ArrayList<>();
        for (String headerCommand : headerCommands) {
            commandList.add(new ObdSetHeaderCommand(headerCommand));
        }
        return commandList;
    }

    @Override
    public void run(InputStream in, OutputStream out) throws IOException, InterruptedException {
        resetTroubleCodesMultiCommand.run(in, out);
        resetCustomTroubleCodesMultiCommand.run(in, out);
        boolean cleared = isResetConfirmed();
        // The list is created only when missing or empty, and a filled list is reused on later
        // runs.
        if (commands == null || commands.isEmpty()) {
            commands = createCommandList();
        }
        for (ObdCommand command : commands) {
            command.run(in, out);
            // The resets are repeated only under a header whose set command reported status 1.
            if (command.getResultStatus() == 1) {
                resetTroubleCodesMultiCommand.run(in, out);
                resetCustomTroubleCodesMultiCommand.run(in, out);
                cleared |= isResetConfirmed();
            }
        }
        // When no ECU confirmed any reset, the clearing failed and the mode 04 error is thrown.
        if (!cleared) {
            thrownException = resetTroubleCodesMultiCommand.getResponseException();
            throw thrownException;
        }
    }

    /** Whether an ECU confirmed either reset on its last run. */
    private boolean isResetConfirmed() {
        return resetTroubleCodesMultiCommand.getResultStatus() == 1
                || resetCustomTroubleCodesMultiCommand.getResultStatus() == 1;
    }

    @Override
    public int getResultStatus() {
        // run sets thrownException when nothing was cleared, so that case returns 0 before any
        // sub-status is read.
        if (thrownException != null) {
            return 0;
        }
        int resetTroubleCodesMultiStatus = resetTroubleCodesMultiCommand.getResultStatus();
        int resetCustomTroubleCodesMultiStatus = resetCustomTroubleCodesMultiCommand.getResultStatus();
        int commandsStatus = 1;
        // commandsStatus ends as the status of the last header command whose status differs from
        // 1.
        for (ObdCommand command : commands) {
            if (command.getResultStatus() != 1) {
                commandsStatus = command.getResultStatus();
            }
        }
        // The reset statuses come from their latest run, under the last header set with status 1
        // or else under the starting header, so 1 needs that run of both resets and every header
        // command to report 1.
        if (resetTroubleCodesMultiStatus == 1
                && resetCustomTroubleCodesMultiStatus == 1
                && commandsStatus == 1) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String getFormattedResult(Context ctx) {
        return getResult();
    }

    @Override
    public String getName() {
        // A prefix is added to the inherited name, which keeps this command's log lines apart from
        // the plain reset commands.
        return "ObdHeaderCommand_" + super.getName();
    }
}
