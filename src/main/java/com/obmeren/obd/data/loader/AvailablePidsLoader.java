/*
 * Runs the three PID-support commands in order on the loader's background thread and merges their
 * answers into one map. Each range is asked only if the previous answer marks its last PID as
 * supported. A failure or a null answer stops the scan but keeps what was already merged. The
 * streams come from the socket or, in emulator mode, from each command's demo answer with a
 * discarding output.
 */
package com.obmeren.obd.data.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.obmeren.obd.obdcommands.commands.protocol.AvailablePidsCommand;
import com.obmeren.obd.obdcommands.commands.protocol.AvailablePidsCommand_01_20;
import com.obmeren.obd.obdcommands.commands.protocol.AvailablePidsCommand_21_40;
import com.obmeren.obd.obdcommands.commands.protocol.AvailablePidsCommand_41_60;
import com.obmeren.obd.service.ObdSocket;
import com.obmeren.obd.ui.activity.SettingsActivity;
import com.obmeren.obd.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the car which mode 01 PIDs it supports: 01 00 first, then each next range while the last
 * PID of the range before says it is supported. Result: PID (upper-case hex, no leading zero) →
 * supported. With the ECU argument only that ECU's answer counts, otherwise any ECU's.
 * In emulator mode there is no socket and every command reads its own demo answer.
 */
public class AvailablePidsLoader extends AsyncTaskLoader<Map<String, Boolean>> {

    private static final String TAG = "AvailablePidsLoader";

    public static final String AVAILABLE_PIDS_ECU_ARG = "AVAILABLE_PIDS_ECU_ARG";

    @Nullable
    private final ObdSocket socket;
    @Nullable
    private final String ecuId;

    public AvailablePidsLoader(Context context, @Nullable ObdSocket socket) {
        this(context, socket, null);
    }

    public AvailablePidsLoader(Context context, @Nullable ObdSocket socket, @Nullable Bundle args) {
        super(context);
        this.socket = socket;
        // A missing bundle or key leaves ecuId null, which means any ECU's answer counts.
        this.ecuId = args != null ? args.getString(AVAILABLE_PIDS_ECU_ARG) : null;
    }

    @Override
    protected void onStartLoading() {
        // No result is kept between starts, so every start queries the car again.
        forceLoad();
    }

    @Override
    public Map<String, Boolean> loadInBackground() {
        Map<String, Boolean> availablePids = new HashMap<>();
        boolean isEmulator = SettingsActivity.isEmulatorModeEnabled(getContext());
        // Without a socket outside emulator mode, the result is an empty map, not null.
        if (socket == null && !isEmulator) {
            Log.w(TAG, "No socket: no PID is reported as supported");
            return availablePids;
        }

        AvailablePidsCommand[] commands = {
                new AvailablePidsCommand_01_20(),
                new AvailablePidsCommand_21_40(),
                new AvailablePidsCommand_41_60()
        };
        for (AvailablePidsCommand command : commands) {
            Map<String, Boolean> rangePids;
            try {
                InputStream in;
                OutputStream out;
                if (isEmulator) {
                    in = command.getDemoStream(0);
                    // Writes are discarded: the demo answer is already in the input stream.
                    out = new OutputStream() {
                        @Override
                        public void write(int b) {
                        }
                    };
                } else {
                    in = socket.getInputStream();
                    out = socket.getOutputStream();
                }
                command.run(in, out);
                rangePids = ecuId == null ? command.getAvailablePids() : command.getAvailablePidsByEcu(ecuId);
            } catch (Exception e) {
                Log.w(TAG, "#loadInBackground() -> " + command.getName() + ": " + e.getMessage());
                // A failing range ends the scan; the ranges read before it stay in the result.
                break;
            }
            if (rangePids == null) {
                break;
            }
            availablePids.putAll(rangePids);

            // The range's last PID (20, 40 …) tells whether the next range can be asked.
            String nextRangePid = Integer.toHexString(
                    Integer.parseInt(command.getCommandPID(), 16) + 0x20).toUpperCase();
            // A missing key and false both stop the scan, so an answer without the key means no
            // further ranges are asked.
            if (!Boolean.TRUE.equals(rangePids.get(nextRangePid))) {
                break;
            }
        }
        Log.d(TAG, "#loadInBackground() -> " + availablePids.size() + " PIDs read");
        return availablePids;
    }
}
