package com.garnevik.backcountrynavigator.start;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.garnevik.backcountrynavigator.demo.BackCountryDemoApp;
import com.garnevik.backcountrynavigator.tracks.TrackRecordingService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The manifest's Application as Robolectric (standing for Android) runs it: Android installs the
 * manifest's content providers (the Firebase and Facebook SDKs start through theirs) before
 * Application.onCreate, which Robolectric does not do by itself. There is no Google Play services
 * here, so binding its advertising-id service fails as on a phone without it (Robolectric would
 * accept the binding and never connect, and the Facebook SDK would wait on it forever, holding an
 * AsyncTask thread). The map's Navigator binds the track recording service without creating it;
 * Android connects such a binding only once the service runs, where Robolectric would hand it a
 * null binder at once: here it reaches a service that was never created (so not recording) until
 * a test or start hands over a running one. Named in robolectric.properties.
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
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, TrackRecordingService.class),
                Robolectric.buildService(TrackRecordingService.class).get().onBind(null));
        super.onCreate();
    }
}
