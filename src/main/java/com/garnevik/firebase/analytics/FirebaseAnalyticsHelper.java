/*
 * Wraps one FirebaseAnalytics handle and turns caller strings and numbers into analytics events.
 * getInstance creates a single shared helper from the first Context it is given. Each send or
 * record method packs its arguments into a Bundle under standard Firebase parameter keys and logs
 * it under an event name, or sets a user property. The methods that check the handle do nothing
 * when it is null.
 */
package com.garnevik.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsHelper {

    private FirebaseAnalytics mAnalytics;
    /**
     * Set by the first getInstance call and returned unchanged to every later caller.
     */
    private static FirebaseAnalyticsHelper INSTANCE = null;
    private FirebaseAnalyticsHelper(Context context) {
        mAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Only the first Context is used. A later call with a different Context gets the helper built
     * from the first one.
     */
    public static FirebaseAnalyticsHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FirebaseAnalyticsHelper(context);
        }
        return INSTANCE;
    }

    /**
     * action becomes the event name, and label is sent as the item name.
     */
    public void sendLog(String action, String label){
        if(mAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
            mAnalytics.logEvent(action, bundle);
        }
    }

    public void sendLog(String category, String action, String label){
        if(mAnalytics != null) {
            // Writes the label and category to the info log before sending.
            Log.i("ZZZ", "Name " + label + " Category : " + category);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
            mAnalytics.logEvent(action, bundle);
        }
    }

    /**
     * Here category is the event name and name fills ITEM_CATEGORY. For example, sendEvent("maps",
     * "open", "topo", 3) logs event "open" with item_category "maps", item_name "topo" and value
     * 3.
     */
    public void sendEvent(String name, String category, String event, long data) {
        if(mAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, name);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, event);
            bundle.putLong(FirebaseAnalytics.Param.VALUE, data);
            mAnalytics.logEvent(category, bundle);
        }
    }

    /**
     * Prefixes the name, so accomplishFirst("download") logs "first_download" with no parameters.
     */
    public void accomplishFirst(String event){
        mAnalytics.logEvent("first_"+event, null);
    }

    public void accomplishNext(String event) {
        mAnalytics.logEvent(event, null);
    }

    /**
     * Logged as SELECT_CONTENT with content type "transaction", which is what tells it apart from
     * sendItem in the reports.
     */
    public void sendTransaction(String item, String name, double price, String currency) {
        if(mAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"transaction");
            mAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * placement is sent under PRICE, and type under ITEM_CATEGORY. description is not put in the
     * bundle.
     */
    public void sendItem(String id, String name, String description, String type, double placement, long count, String currency) {
        if(mAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, type);
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, placement);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putLong(FirebaseAnalytics.Param.QUANTITY, count);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"item_created");
            mAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * Every call sends the same fixed value of 8.4 in USD.
     */
    public void recordUpgrade() {
        if(mAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, 8.4);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY,"USD");
            mAnalytics.logEvent("upgrade_to_paid", bundle);
        }
    }

    /**
     * Sets a user property rather than logging an event, so it is attached to the user's later
     * events.
     */
    public void recordMapStack(String name) {
        if(mAnalytics != null) {
            mAnalytics.setUserProperty("map_choice_group",name);
        }
    }
}
