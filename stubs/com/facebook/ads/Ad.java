/*
 * Stand-in for Facebook Audience Network's com.facebook.ads.Ad (not served): only what
 * DownloadProgressActivity calls. It serves no ads.
 */
package com.facebook.ads;

public interface Ad {
}
