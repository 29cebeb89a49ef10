/*
 * Stand-in for an internal Mobile Ads SDK helper: there is no ad service here, so it does nothing.
 */
package com.google.android.gms.internal.ads;

public class n0 {
    public static void b() {
    }
}
