/*
 * Sends every message at debug level under the fixed tag "Logger", with no switch to turn it off.
 */
package com.obmeren.obd.obdcommands.utils;

import com.obmeren.obd.util.Log;

/**
 * Debug log of the command library.
 */
public class Logger {

    private static final String TAG = "Logger";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
