/*
 * Stand-in for Facebook Audience Network's com.facebook.ads.AdError (not served): the "no ad"
 * answer the stand-in NativeAd gives.
 */
package com.facebook.ads;

public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
