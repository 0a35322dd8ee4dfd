// Stand-in for Firebase Crashlytics: keeps the logged lines in memory instead of sending them.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private static final int MAX_LINES = 1000;

    private final List<String> lines = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        // Keeps the last 1000 lines in memory only; Crashlytics sends logged lines with crash
        // reports.
        if (lines.size() == MAX_LINES) {
            lines.remove(0);
        }
        lines.add(String.valueOf(message));
    }
}
