/*
 * Stand-in for MobFox's com.adsdk.sdk.AdManager (not served): the members DownloadProgressActivity
 * calls. A request never finds an ad: the listener hears noAdFound, and nothing is shown.
 */
package com.adsdk.sdk;

import android.content.Context;

public class AdManager {
    private AdListener listener;

    public AdManager(Context context, String requestUrl, String publisherId, boolean includeLocation) {
    }

    public void setInterstitialAdsEnabled(boolean enabled) {
    }

    public void setVideoAdsEnabled(boolean enabled) {
    }

    public void setPrioritizeVideoAds(boolean prioritize) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void requestAd() {
        if (listener != null)
            listener.noAdFound();
    }

    public void showAd() {
    }

    public void release() {
    }
}
