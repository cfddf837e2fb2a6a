/*
 * Stand-in for Facebook Audience Network's com.facebook.ads.NativeAdView (not served): the
 * template heights DownloadProgressActivity picks from, and a render that shows nothing.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    public enum Type {HEIGHT_100, HEIGHT_120, HEIGHT_300, HEIGHT_400}

    public static View render(Context context, NativeAd nativeAd, Type type, NativeAdViewAttributes attributes) {
        View empty = new View(context);
        empty.setVisibility(View.GONE);
        return empty;
    }
}
