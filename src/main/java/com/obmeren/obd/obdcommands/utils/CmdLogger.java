/*
 * Appends each message as a line to a file in the app's private files directory, opening and
 * closing the file on every call. Both log and deleteLogFile lock the class, so a write never
 * overlaps a delete.
 */
package com.obmeren.obd.obdcommands.utils;

import android.content.Context;

import com.obmeren.obd.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The command log the user can send to the developer: commands and replies appended to
 * filesDir/obd_logs.txt while writing is on.
 */
public class CmdLogger {

    private static final String TAG = "CmdLogger";
    public static final String LOG_FILE_NAME = "obd_logs.txt";

    /**
     * Off until setWriteCmdLog(true); while it is off, log returns at once and writes nothing.
     */
    private static volatile boolean writeCmdLog;

    public static void setWriteCmdLog(boolean writeCmdLog) {
        CmdLogger.writeCmdLog = writeCmdLog;
    }

    public static synchronized void log(Context context, String message) {
        if (!writeCmdLog || context == null) {
            return;
        }
        // Append mode keeps earlier lines. A write failure is only logged and is never thrown to
        // the caller.
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(getLogFile(context), true), StandardCharsets.UTF_8)) {
            writer.write(message + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Can't write the command log", e);
        }
    }

    public static synchronized boolean deleteLogFile(Context context) {
        if (context == null) {
            return false;
        }
        File file = getLogFile(context);
        // True when the file is gone afterwards, including when it never existed.
        return !file.exists() || file.delete();
    }

    private static File getLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE_NAME);
    }
}
