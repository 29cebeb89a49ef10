/*
 * Stand-in for Firebase Remote Config: the app only holds the instance, so this is a plain object.
 */
package com.google.firebase.remoteconfig;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    /** The shared instance. */
    public static a_2 a() {
        return INSTANCE;
    }
}
