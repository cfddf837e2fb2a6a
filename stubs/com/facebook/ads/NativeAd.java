/*
 * Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd (not served): loading never
 * finds an ad, so the listener is told "no ad" and the ad never counts as loaded.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null)
            listener.onError(this, new AdError("No fill: ads are not served"));
    }

    public boolean isAdLoaded() {
        return false;
    }
}
