/*
 * Builds a freeze-frame trouble code command for the session's active ECU and runs it on the
 * loader's background thread. It delivers the command itself, from which the caller reads the
 * code. The result is null when there is no session, no active ECU, or no socket outside emulator
 * mode, or when running the command throws.
 */
package com.obmeren.obd.data.loader;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.obmeren.obd.obdcommands.commands.control.FreezeTroubleCodeCommand;
import com.obmeren.obd.obdcommands.session.Session;
import com.obmeren.obd.service.ObdSocket;
import com.obmeren.obd.ui.activity.SettingsActivity;
import com.obmeren.obd.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the trouble code that stored the freeze frame of the active ECU. Delivers null when it
 * can't be read.
 */
public class FreezeDtcLoader extends AsyncTaskLoader<FreezeTroubleCodeCommand> {

    private static final String TAG = "FreezeDtcLoader";

    @Nullable
    private final ObdSocket socket;

    public FreezeDtcLoader(Context context, @Nullable ObdSocket socket) {
        super(context);
        this.socket = socket;
    }

    @Override
    protected void onStartLoading() {
        // Every start runs the command again; no earlier result is reused.
        forceLoad();
    }

    @Nullable
    @Override
    public FreezeTroubleCodeCommand loadInBackground() {
        if (Session.getInstance() == null || Session.getInstance().getActiveEcu() == null) {
            Log.w(TAG, "No session, freeze frame code is not read");
            return null;
        }
        FreezeTroubleCodeCommand command = new FreezeTroubleCodeCommand(Session.getInstance().getActiveEcu().getId());
        try {
            InputStream in;
            OutputStream out;
            // Emulator mode is checked first, so a demo answer is used even when a socket exists.
            if (SettingsActivity.isEmulatorModeEnabled(getContext())) {
                // The emulator has no socket: the command reads its own demo answer.
                in = command.getDemoStream(0);
                out = new OutputStream() {
                    @Override
                    public void write(int b) {
                    }
                };
            } else if (socket != null) {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } else {
                Log.w(TAG, "No socket, freeze frame code is not read");
                return null;
            }
            // The command writes its request to out and reads the answer from in; the socket is
            // left open here.
            command.run(in, out);
            return command;
        } catch (Exception e) {
            Log.e(TAG, "Freeze frame code is not read", e);
            return null;
        }
    }
}
