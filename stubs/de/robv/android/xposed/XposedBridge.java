/*
 * Stand-in for the Xposed API (the host that loads modules is not here): the host's log.
 */
package de.robv.android.xposed;

import android.util.Log;

public final class XposedBridge {
    private XposedBridge() {
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void log(Throwable t) {
        Log.e("Xposed", Log.getStackTraceString(t));
    }
}
