/*
 * Holds one static context for code that receives none.
 */
package com.obmeren.obd.obdcommands.utils;

import android.content.Context;

/**
 * The application context for library code that has none (the command log). Set by the app.
 */
public class AppContext {

    private static volatile Context context;

    public static void setContext(Context context) {
        // Stores the application context rather than the one passed, so the static field does not
        // keep an activity alive; null clears it.
        AppContext.context = context == null ? null : context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
