/*
 * Stand-in for the Mobile Ads SDK's start-up: there is no ad service here, so starting does nothing.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

public class uk2 {
    private static final uk2 INSTANCE = new uk2();

    public static uk2 e() {
        return INSTANCE;
    }

    /** Initializes the SDK. */
    public void d(Context context, String appId, Object listener) {
    }
}
