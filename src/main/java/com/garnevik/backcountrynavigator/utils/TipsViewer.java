/*
 * Records accomplishment events: a per-event flag in a private preferences file tells a first
 * occurrence from later ones. A first occurrence goes to the analytics helper's accomplishFirst
 * and to Facebook and AppsFlyer event logging, later ones only to accomplishNext. One instance,
 * built on the first getInstance call, is shared.
 */
package com.garnevik.backcountrynavigator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.garnevik.firebase.analytics.FirebaseAnalyticsHelper;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class TipsViewer {
	Context mAppCtx;
    private FirebaseAnalyticsHelper mAnalytics;
    
	private TipsViewer(Context context, FirebaseAnalyticsHelper helper) {
		// The application context is held so the singleton does not keep an activity alive.
		mAppCtx = context.getApplicationContext();
        mAnalytics = helper;
	}
	
	static TipsViewer _theInstance;
	
	/**
	 * The helper passed on the first call is kept; ctx and helper on later calls are ignored.
	 */
	public static synchronized TipsViewer getInstance(Context ctx, FirebaseAnalyticsHelper helper) {
		if (_theInstance==null)
			_theInstance= new TipsViewer(ctx,helper);
		return _theInstance;
	}
	
	public void show(Context context, View view, String... TipText) {
		//TODO REimplement
	}
	
	/**
	 * Classified as accomplishment.
	 */
	public void accomplish(String evt)
	{
		SharedPreferences s = mAppCtx.getSharedPreferences("TipsViewer", 0); // Is in TipsViewer
		// The flag key is the event name plus ".complete", e.g. "downloadcomplete.complete".
		String key = evt + ".complete";

	    boolean neverLaunched = s.getBoolean(key, false) == false;
	    if (neverLaunched) {
	        //FIRST TIME WHEN ACCOMPLISHED
	        if (null != mAnalytics){
	            mAnalytics.accomplishFirst(evt);
	        }
	        // first record the event
	        SharedPreferences.Editor editor = s.edit();
	        editor.putBoolean(key, true);
	        // commit writes synchronously and runs before the third-party logging, so an exception
	        // there still leaves the event marked and it is never reported as first again.
	        editor.commit();

            try{
                AppEventsLogger logger = AppEventsLogger.newLogger(mAppCtx);
                logger.logEvent(evt);
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_revenue", "");
                AppsFlyerLib.getInstance().trackEvent(mAppCtx, evt, eventValue);

                // download event
                if (evt.equals("downloadcomplete")) {
                    Bundle parameters = new Bundle();
                    parameters.putString("fb_content_id", evt);
                    parameters.putString("fb_success", "1");
                    logger.logEvent("fb_mobile_tutorial_completion", parameters);
                }
            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
	    }
	    else
        {
            if (null != mAnalytics) {
                mAnalytics.accomplishNext(evt);
            }
        }
	}
}
