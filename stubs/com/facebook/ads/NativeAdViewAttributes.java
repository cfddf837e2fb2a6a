/*
 * Stand-in for Facebook Audience Network's com.facebook.ads.NativeAdViewAttributes (not served):
 * the colour setters DownloadProgressActivity calls; nothing is drawn with them.
 */
package com.facebook.ads;

public class NativeAdViewAttributes {
    public void setBackgroundColor(int color) {
    }

    public void setTitleTextColor(int color) {
    }

    public void setDescriptionTextColor(int color) {
    }

    public void setButtonBorderColor(int color) {
    }

    public void setButtonTextColor(int color) {
    }

    public void setButtonColor(int color) {
    }
}
