/*
 * Pairs an OBD command with a Handler and a result listener so that results produced on the
 * service's consumer thread reach the UI. onResult and onError post the listener call to the
 * handler's thread and also send a FINISHED_COMMAND_NAME message carrying the command name. The
 * adapter constructor builds a listener that adds an item view on the first result and updates it
 * after that. The other constructor uses the caller's listener and leaves the adapter null.
 */
package com.obmeren.obd.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.ui.adapter.BaseItemAdapter;
import com.obmeren.obd.util.Log;

public class UiObdCommandWrapper {

    private static final String TAG = "UiObdCommandWrapper";

    /**
     * The what code of the message that carries a finished command's name to the handler.
     */
    public static int FINISHED_COMMAND_NAME = 1;

    protected Context context;
    protected final ObdCommand command;
    private final Handler handler;
    protected final ResultListener resultListener;
    private BaseItemAdapter adapter;


    public interface ResultListener{
        void onSuccess(ObdCommand obdCommand);
        void onError(String message);
    }

    public UiObdCommandWrapper(Context context, ObdCommand command, Handler handler, BaseItemAdapter adapter){
        this.context = context;
        this.command = command;
        this.handler = handler;
        // Success and error both redraw the same item; onError ignores the message and renders the
        // command as it stands.
        resultListener = new ResultListener() {
            @Override
            public void onSuccess(ObdCommand obdCommand) {
                updateUiItem(adapter, obdCommand);
            }

            @Override
            public void onError(String message) {
                updateUiItem(adapter, command);
            }
        };
        this.adapter = adapter;
    }

    public UiObdCommandWrapper(Context context, ObdCommand command, Handler handler, ResultListener resultListener){
        this.context = context;
        this.command = command;
        this.handler = handler;
        this.resultListener = resultListener;
    }

    private View itemView;

    /**
     * Passes the command's answer to the result listener on the handler's thread.
     */
    public void onResult(){

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,
                        "UiObdCommandWrapper#onResult -> formattedResult = "
                                + command.getFormattedResult(context));
                resultListener.onSuccess(command);
            }
        });

        // Sent on the caller's thread and queued on the same handler after the posted runnable.
        sendResultCommandName(command.getName());
    }

    public void onError(final String errorMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "UiObdCommandWrapper#onError -> errorMessage = " + errorMessage);
                resultListener.onError(errorMessage);
            }
        });

        sendResultCommandName(command.getName());
    }

    /**
     * The item view is created and added to the adapter's layout once per wrapper, then only
     * updated. The handler must run on the UI thread, because views change here.
     */
    private void updateUiItem(BaseItemAdapter adapter, ObdCommand obdCommand){

        if(itemView == null){
            itemView = adapter.createItemView(obdCommand);
            adapter.getLayout().addView(itemView);
        } else {
            adapter.updateView(obdCommand);
        }

    }

    private void sendResultCommandName(String commandName){
        Message message = handler.obtainMessage(FINISHED_COMMAND_NAME, commandName);
        handler.sendMessage(message);
    }

    /**
     * Null when the wrapper was built with a caller-supplied listener.
     */
    public BaseItemAdapter getAdapter() {
        return adapter;
    }

    public ObdCommand getCommand() {
        return command;
    }
}
