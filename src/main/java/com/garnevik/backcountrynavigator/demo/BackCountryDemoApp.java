/*
 * Application subclass that sets up process-wide services once at startup: Firebase database
 * persistence, app preferences, the mapsforge graphic factory, Facebook app events, AppsFlyer
 * tracking, Mobile Ads and a messaging topic subscription. AppsFlyer later calls back into this
 * object with install conversion data, which is copied into the private SharedPreferences file
 * "AppsFlyerAttribution".
 */
package com.garnevik.backcountrynavigator.demo;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.garnevik.backcountrynavigator.settings.Privileges;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.facebook.appevents.AppEventsLogger;
import com.garnevik.firebase.FirebaseSetting;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class BackCountryDemoApp extends MultiDexApplication implements AppsFlyerConversionListener {
    @Override
    public void onCreate() {
        super.onCreate();
        // Comes first because Firebase rejects a change to persistence once the database instance
        // is in use.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        CommonFunction.setAppPreference(this);
        // mapsforge needs this factory before any map view or bitmap is created.
        AndroidGraphicFactory.createInstance(this);

        AppEventsLogger.activateApp(this);

        String s = "";

        //add appsflyer
        AppsFlyerLib.getInstance().startTracking(this, "YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.getInstance().setCurrencyCode("USD");
        // This object is both the context and the listener, so results reach the callbacks below.
        AppsFlyerLib.getInstance().registerConversionListener(this, this);

        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");

        // push messages sent to all devices (FireBPushNotificationService shows them)
        FirebaseMessaging.getInstance().subscribeToTopic(FirebaseSetting.ALL_TOPIC_KEY);

        if(Privileges.canShowAccuterra()) {
            s = "accuterra";
        }
        if(Privileges.canShowCaltopo()) {
            if(!s.isEmpty()) {
                s += ",";
            }
        }
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> map) {
        // Each attribute is stored under its own key, overwriting same-named keys and keeping the
        // others; apply() writes asynchronously.
        for (String attrName : map.keySet()) {
            Log.d("AppsFlyerTest", "attribute: " + attrName + " = " + map.get(attrName));
            SharedPreferences sp = getSharedPreferences("AppsFlyerAttribution", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit().putString(attrName, map.get(attrName));
            editor.apply();
        }
    }

    @Override
    public void onInstallConversionFailure(String s) {
        // Nothing is written on failure, so attributes saved earlier stay.
        Log.d("AppsFlyerTest", "error getting conversion data: " + s);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> map) {

    }

    @Override
    public void onAttributionFailure(String s) {

    }
}
