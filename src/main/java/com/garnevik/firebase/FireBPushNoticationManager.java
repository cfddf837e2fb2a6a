/*
 * Keeps the received push notifications on the device as one JSON array string in private shared
 * preferences, with the newest first. Each public method reads the whole array through
 * getCurrentNotification, changes or inspects it, and writes it back in full through
 * saveToPreference. Positions passed to deleteNotification and updateNotificationStatus count from
 * the newest entry at zero, so they shift whenever a notification is saved or deleted. The single
 * instance uses the context from the latest getInstance call for every read and write.
 */
package com.garnevik.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.garnevik.firebase.data.FireBPushNotificationData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FireBPushNoticationManager {
    private static final String LOG_TAG = FireBPushNoticationManager.class.getSimpleName();
    /**
     * Created lazily on first use, without any locking.
     */
    private static FireBPushNoticationManager INSTANCE = null;
    private Context mContext;

    private FireBPushNoticationManager() {
    }

    public static FireBPushNoticationManager getInstance(Context ctx) {
        if (INSTANCE == null) {
            INSTANCE = new FireBPushNoticationManager();
        }

        // The context is replaced on every call, so the instance works with whichever context was
        // passed last. It must be non-null before any read or write.
        INSTANCE.mContext = ctx;

        return INSTANCE;
    }

    /**
     * Builds one JSON object from the data and rewrites the stored array with that object placed
     * first. A JSONException from a put is only logged, so a partly filled object can still be
     * stored. Reading the stored array can still throw.
     */
    public void saveNotification(FireBPushNotificationData data) throws JSONException {
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("id", data.getId());
            mainObj.put("title", data.getTitle());
            mainObj.put("message", data.getMessage());
            mainObj.put("date", data.getDate());
            mainObj.put("url", data.getUrl());
            mainObj.put("isviewed", data.isViewed());
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        // Newest notification goes first, followed by the stored ones
        JSONArray newArr = new JSONArray();
        newArr.put(mainObj);
        JSONArray currentArr = getCurrentNotification();

        for (int i = 0; i < currentArr.length(); i++) {
            newArr.put(currentArr.get(i));
        }

        // The whole list is rewritten. For example, a stored [B, A] plus a new C is saved as [C,
        // B, A].
        saveToPreference(String.valueOf(newArr));

    }

    /**
     * Removes the entry at the given position, counted from the newest entry at zero. When the
     * stored array is empty, nothing is written.
     */
    public void deleteNotification(int indx) throws JSONException {
        JSONArray currentArr = getCurrentNotification();

        if (currentArr.length() > 0) {
            String str;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                currentArr.remove(indx);
                str = String.valueOf(currentArr);
            } else {
                // JSONArray.remove is unavailable before KitKat, so rebuild without the index
                JSONArray ar = new JSONArray();
                // An index outside the array matches no position, so every entry is kept and the
                // same list is written back.
                for (int i = 0; i < currentArr.length(); i++) {
                    if (indx != i) {
                        ar.put(currentArr.getJSONObject(i));
                    }
                }

                str = String.valueOf(ar);
            }

            saveToPreference(str);
        }
    }

    /**
     * Replaces the whole stored array with the given JSON text. commit writes synchronously on the
     * calling thread.
     */
    private void saveToPreference(String str) {


        SharedPreferences preferences = mContext.getSharedPreferences(FirebaseSetting.FIREBASE_PUSH_PREFS_NOTI, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(FirebaseSetting.FIREBASE_PUSH_KEY_NOTI, str);
        editor.commit();

    }

    /**
     * Converts every stored entry into a data object, keeping the stored order, newest first.
     */
    public ArrayList<FireBPushNotificationData> getSavedNotification() throws JSONException {
        ArrayList<FireBPushNotificationData> arrData = new ArrayList<FireBPushNotificationData>();

        JSONArray currentArr = getCurrentNotification();
        for (int i = 0; i < currentArr.length(); i++) {
            JSONObject jsonObject = currentArr.getJSONObject(i);
            if (jsonObject != null) {
                // A missing title, message or url is read as null. A missing id, date or isviewed
                // makes getString, getLong or getBoolean throw, which aborts the whole load. The
                // date is read back as a long.
                FireBPushNotificationData data = new FireBPushNotificationData(jsonObject.getString("id"),
                        jsonObject.optString("title", null),
                        jsonObject.optString("message", null),
                        jsonObject.getLong("date"),
                        jsonObject.optString("url", null),
                        jsonObject.getBoolean("isviewed"));

                arrData.add(data);
            }
        }

        return arrData;
    }

    /**
     * Counts the entries whose isviewed flag is false. An entry without the flag makes getBoolean
     * throw, which aborts the count.
     */
    public int getUnviewedNotificationCount() throws JSONException {
        int ct = 0;
        JSONArray currentArr = getCurrentNotification();

        for (int i = 0; i < currentArr.length(); i++) {
            JSONObject jsonObject = currentArr.getJSONObject(i);
            if (jsonObject != null) {
                if (!jsonObject.getBoolean("isviewed")) {
                    ct++;
                }
            }
        }

        return ct;
    }

    /**
     * Sets the flag only on the entry at position indx. The array is written back even when indx
     * matches no entry, and then its content is unchanged.
     */
    public void updateNotificationStatus(int indx, boolean isviewed) throws JSONException {
        JSONArray currentArr = getCurrentNotification();

        for (int i = 0; i < currentArr.length(); i++) {
            JSONObject jsonObject = currentArr.getJSONObject(i);
            if (i == indx) {
                jsonObject.remove("isviewed");
                jsonObject.put("isviewed", isviewed);
            }
        }

        String str = String.valueOf(currentArr);
        saveToPreference(str);
    }

    /**
     * Sets the flag on every entry whose id equals the given one, so entries sharing an id are all
     * updated. id must be non-null, and an entry without an id makes getString throw.
     */
    public void updateNotificationStatusById(String id, boolean isviewed) throws JSONException {
        JSONArray currentArr = getCurrentNotification();

        for (int i = 0; i < currentArr.length(); i++) {
            JSONObject jsonObject = currentArr.getJSONObject(i);
            if (id.equals(jsonObject.getString("id"))) {
                Log.w(LOG_TAG, "ID " + id);
                jsonObject.remove("isviewed");
                jsonObject.put("isviewed", isviewed);
            }
        }

        String str = String.valueOf(currentArr);
        saveToPreference(str);
    }

    /**
     * Parses the stored text into a new array on each call, so changes to the result are kept only
     * once saveToPreference writes them. When nothing is stored the result is an empty array, and
     * malformed text throws JSONException.
     */
    public JSONArray getCurrentNotification() throws JSONException {
        SharedPreferences preferences = mContext.getSharedPreferences(FirebaseSetting.FIREBASE_PUSH_PREFS_NOTI, Context.MODE_PRIVATE);
        String str = preferences.getString(FirebaseSetting.FIREBASE_PUSH_KEY_NOTI, null);
        if (str != null) {
            return new JSONArray(str);
        }

        return new JSONArray();
    }
}
