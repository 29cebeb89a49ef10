/*
 * Stand-in for the Xposed API (the host that loads modules is not here): package-load callback.
 */
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
