/*
 * Runs several commands as one group. On the first run, run fills the child list from
 * createCommandList, runs each child against the same streams in list order, then calls
 * performCalculations so the subclass can combine the results. Result text and status report the
 * first error found, checking this command's own thrownException before each child's in order.
 * getPIDs flattens nested groups into a single list of child PIDs.
 */
package com.obmeren.obd.obdcommands.commands;

import android.content.Context;

import com.obmeren.obd.obdcommands.exceptions.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Abstract ObdMultiCommand class.
 * </p>
 * <p>
 * This class is of interest for times when one's need to launch a bunch of
 * commands in one shot.</p>
 *
 */
public abstract class ObdMultiCommand extends ObdCommand {

    /**
     * Empty after construction and filled by the first run, so result and status checked before
     * any run see no children.
     */
    private List<ObdCommand> commands;

    /**
     * <p>Constructor for ObdMultiCommand.</p>
     */
    public ObdMultiCommand(String cmd){
        super(cmd);
        commands = new ArrayList<>();
    }

    /** {@inheritDoc} */
    @Override
    public void run(InputStream in, OutputStream out)
            throws IOException, InterruptedException {

        // Run each command.
        if(commands == null || commands.isEmpty())
            commands = createCommandList();

        // Each child's ObdCommand.run locks on the ObdCommand class only for that child, so
        // commands from other threads may interleave between children. If a child throws, the loop
        // stops and performCalculations is skipped.
        for(ObdCommand command : commands)
            command.run(in, out);

        performCalculations();
    }

    @Override
    public String getCommandResult(Context context) {
        if (thrownException != null)
            return context.getString(thrownException.getErrorResult());
        else {
            ResponseException tempEx;
            for (ObdCommand command : commands) {
                tempEx = command.thrownException;
                if (tempEx != null) {
                    return context.getString(tempEx.getErrorResult());
                }
            }
        }
        return getFormattedResult(context);
    }

    @Override
    public int getResultStatus() {
        if (thrownException != null)
            return 0;
        else {
            for (ObdCommand command : commands) {
                if (command.thrownException != null) {
                    return 0;
                }
            }
        }
        return 1;
    }

    @Override
    public String getName() {
        return "ObdMultiCommand";
    }

    public List<String> getPIDs() {
        List<String> PIDs = new ArrayList<>();
        // This calls createCommandList again rather than using the stored list, so the PIDs come
        // from whatever it returns now. A null list yields an empty result.
        if (createCommandList() == null)
            return PIDs;

        for (ObdCommand command : createCommandList()) {
            if (command instanceof ObdMultiCommand)
                PIDs.addAll(((ObdMultiCommand)command).getPIDs());
            else
                PIDs.add(command.getCommandPID());
        }
        return PIDs;
    }

    /**
     * <p>createCommandList.</p>
     *
     * @return a {@link List} of ObdCommands.
     */
    protected abstract List<ObdCommand> createCommandList();

    public List<ObdCommand> getCommands () {
        return commands;
    }
}
