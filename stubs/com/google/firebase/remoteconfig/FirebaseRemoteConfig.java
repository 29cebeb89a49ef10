/*
 * Stand-in for Firebase Remote Config: the app only holds the instance, so this is a plain object.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    /** The shared instance. */
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }
}
