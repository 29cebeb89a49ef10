/*
 * Stand-in for Firebase Crashlytics: the reporting service is not here, so a logged message goes
 * to the device log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Logs a message with the next crash report. */
    public void log(String message) {
        Log.w("Crashlytics", message);
    }
}
