/*
 * Stand-in for the Mobile Ads SDK's ad listener: no ads are served here, so no callback fires.
 */
package com.google.android.gms.ads;

public abstract class b_2 {
    public void f() {
    }

    public void g(int errorCode) {
    }

    public void i() {
    }

    public void j() {
    }

    public void k() {
    }
}
