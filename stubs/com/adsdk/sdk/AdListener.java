/*
 * Stand-in for MobFox's com.adsdk.sdk.AdListener (not served): the callbacks
 * DownloadProgressActivity implements.
 */
package com.adsdk.sdk;

public interface AdListener {
    void adLoadSucceeded(Ad ad);

    void adShown(Ad ad, boolean fullscreen);

    void adClicked();

    void adClosed(Ad ad, boolean completed);

    void noAdFound();
}
