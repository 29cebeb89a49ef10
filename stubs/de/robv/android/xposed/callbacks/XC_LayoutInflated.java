/*
 * Stand-in for the Xposed API (the host that loads modules is not here): layout-inflated callback.
 */
package de.robv.android.xposed.callbacks;

import android.content.res.Resources;
import android.view.View;

public abstract class XC_LayoutInflated {
    public abstract void handleLayoutInflated(LayoutInflatedParam liparam) throws Throwable;

    public static class LayoutInflatedParam {
        public View view;
        public Resources res;
    }
}
