/*
 * Stand-in for the Mobile Ads SDK's banner view: an empty view that shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    /** Sets the ad listener. */
    public void setAdListener(AdListener listener) {
    }

    /** Destroys the ad. */
    public void destroy() {
    }
}
