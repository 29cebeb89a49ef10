/*
 * Stand-in for the Mobile Ads SDK's start-up: there is no ad service here, so starting does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Initializes the SDK. */
    public static void initialize(Context context) {
    }
}
