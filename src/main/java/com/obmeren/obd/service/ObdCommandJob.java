/*
 * Wraps one UI command for the service queue. The id and the state are set from outside, and
 * onResult then forwards to the wrapper's success or error path depending on the final state.
 * getCommand reads through to the wrapper, so the job holds no command of its own.
 */
package com.obmeren.obd.service;

import com.obmeren.obd.obdcommands.commands.ObdCommand;

/**
 * A command queued in ObdService, with its state. The result, or the error, goes back to the
 * command's UiObdCommandWrapper.
 */
public class ObdCommandJob {

    private static final String TAG = "ObdCommandJob";

    /**
     * A boxed Long that stays null until setId is called.
     */
    private Long id;
    private final UiObdCommandWrapper wrapper;
    private ObdCommandJobState state;
    private String message;

    public ObdCommandJob(UiObdCommandWrapper wrapper) {
        this.wrapper = wrapper;
        this.state = ObdCommandJobState.NEW;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ObdCommand getCommand() {
        return wrapper.getCommand();
    }

    public ObdCommandJobState getState() {
        return state;
    }

    /**
     * Leaves any earlier message in place; the two-argument form replaces it.
     */
    public void setState(ObdCommandJobState state) {
        this.state = state;
    }

    public void setState(ObdCommandJobState state, String message) {
        this.state = state;
        this.message = message;
    }

    /**
     * A job that ran stays RUNNING; any other state after the run is an error.
     */
    public void onResult() {
        if (state == ObdCommandJobState.RUNNING) {
            wrapper.onResult();
        } else {
            // Without a message, the state's name is sent, for example "BROKEN_PIPE". A job still
            // in NEW also ends up here.
            wrapper.onError(message != null ? message : state.name());
        }
    }

    public enum ObdCommandJobState {
        NEW,
        RUNNING,
        EXECUTION_ERROR,
        BROKEN_PIPE,
        QUEUE_ERROR,
        NOT_SUPPORTED
    }
}
