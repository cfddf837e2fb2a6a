/*
 * Stand-in for Facebook Audience Network's com.facebook.ads.AdSettings (not served): test devices
 * mean nothing when no ads are served.
 */
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceHash) {
    }
}
