package com.garnevik.backcountrynavigator.start;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.garnevik.backcountrynavigator.demo.BackCountryDemoApp;

import org.robolectric.Shadows;

/**
 * The manifest's Application as Robolectric (standing for Android) runs it: Android installs the
 * manifest's content providers (the Firebase and Facebook SDKs start through theirs) before
 * Application.onCreate, which Robolectric does not do by itself. There is no Google Play services
 * here, so binding its advertising-id service fails as on a phone without it (Robolectric would
 * accept the binding and never connect, and the Facebook SDK would wait on it forever, holding an
 * AsyncTask thread). Bindings reach the real service (robolectric.bindRealServices in pom.xml):
 * one with BIND_AUTO_CREATE creates it, and the map's Navigator, which binds the track recording
 * service without creating it, is not connected until a test or the start runs that service.
 * Named in robolectric.properties.
 */
public class HostApplication extends BackCountryDemoApp {
    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot install the manifest's providers", e);
        }
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
