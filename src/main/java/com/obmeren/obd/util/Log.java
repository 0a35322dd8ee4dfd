/*
 * Static logging facade that sends each message both to the Crashlytics log and to the device log
 * at the matching priority. The level methods all funnel into logToAll. The variants taking a
 * Throwable append its stack trace to the message on a new line, then do the same.
 */
package com.obmeren.obd.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Log {

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private Log() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Records only the exception's message as a Crashlytics log line, not its stack trace.
     */
    public static void logCrashlyticsException(Throwable e) {
        FirebaseCrashlytics.getInstance().log(e.getMessage());
    }

    public static void v(String tag, String msg) {
        logToAll(tag, msg, android.util.Log.VERBOSE);
    }

    public static void d(String tag, String msg) {
        logToAll(tag, msg, android.util.Log.DEBUG);
    }

    public static void w(String tag, String msg) {
        logToAll(tag, msg, android.util.Log.WARN);
    }

    public static void i(String tag, String msg) {
        logToAll(tag, msg, android.util.Log.INFO);
    }

    public static void e(String tag, String msg) {
        logToAll(tag, msg, android.util.Log.ERROR);
    }

    public static void d(String tag, String msg, Throwable tr) {
        msg += "\n" + android.util.Log.getStackTraceString(tr);
        d(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        msg += "\n" + android.util.Log.getStackTraceString(tr);
        v(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        msg += "\n" + android.util.Log.getStackTraceString(tr);
        i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        msg += "\n" + android.util.Log.getStackTraceString(tr);
        w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        msg += "\n" + android.util.Log.getStackTraceString(tr);
        e(tag, msg);
    }

    private static void logToAll(String tag, String msg, int level) {
        FirebaseCrashlytics.getInstance().log(msg);
        logToDevice(tag, msg, level);
    }

    private static void logToDevice(String tag, String msg, int level) {
        android.util.Log.println(level, tag, String.valueOf(msg)); // println rejects a null message
    }

    /**
     * Writes to the device log only, not Crashlytics, under a fixed tag with the caller's tag
     * prefixed to the text. Level 0 logs at debug priority and any other value logs at error
     * priority.
     */
    public static void logDevArny(String tag, String info, int level) {
        if (level == 0)
            android.util.Log.d("DevArny", tag + ": " + info);
        else
            android.util.Log.e("DevArny", tag + ": " + info);
    }

}
