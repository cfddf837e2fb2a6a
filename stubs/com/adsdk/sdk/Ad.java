/*
 * Stand-in for MobFox's com.adsdk.sdk.Ad (not served): only the type DownloadProgressActivity's
 * listener names. No ads are served.
 */
package com.adsdk.sdk;

public interface Ad {
}
