/*
 * Keeps, per location name, the last waypoint sequence value used for numbered and for lettered
 * default waypoint names. The live counters are BCNSettings.waypointSequenceNumber and
 * waypointSequenceLetter; each save increments the counter for the active name format and records
 * the new value under the location in a preference string such as "camp@N=4#lake@N=2".
 * reloadWaypointSequence reads both records back into the settings for a given location, so
 * numbering resumes where that location left off.
 */
package com.garnevik.backcountrynavigator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.util.HashMap;

/**
 * Manages the sequence of the waypoint depending on format settings.
 *
 */
public class WaypointSequenceHelper {

    private static final String WAYPOINT_SEQ_NUMBER_KEY = "wp_seq_number";
    private static final String WAYPOINT_SEQ_LETTER_KEY = "wp_seq_letter";

    private static final String LOG_TAG = WaypointSequenceHelper.class.getSimpleName();
    /**
     * The context from the first getInstance call is used for every preference read and write for
     * the singleton's lifetime; later contexts are ignored.
     */
    private Context mContext;

    private static WaypointSequenceHelper INSTANCE = null;

    private WaypointSequenceHelper(Context context) {
        mContext = context;
    }

    public static WaypointSequenceHelper getInstance(Context context)
    {
        if (INSTANCE == null) {
            INSTANCE = new WaypointSequenceHelper(context);
        }
        return INSTANCE;
    }

    public void saveWaypointSequence(String locationName) {
        String waypointNameFormat = BCNSettings.waypointDefaultNameFormat.get();
        // Any format other than "number" or "letter" leaves both counters and both stored strings
        // untouched.
        if (waypointNameFormat.equals("number")) {
            waypointSequenceNumberSave(locationName);
        }
        else if (waypointNameFormat.equals("letter")) {
            waypointSequenceLetterSave(locationName);
        }
   }

    private void waypointSequenceNumberSave(String locationName)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String seqInfo = sharedPref.getString(WAYPOINT_SEQ_NUMBER_KEY, null);
        // get the last info
        int currentSeqNumber = BCNSettings.waypointSequenceNumber.get();
        // The incremented value, not the old one, is both stored for the location and written back
        // as the counter, e.g. counter 3 gives "camp@N=4" and counter 4.
        int nextSeqNumber = currentSeqNumber + 1;

        // Take into account all previous information.
        HashMap<String, String> lastInfo = getWaypointSequenceSave(seqInfo);
        // put replaces an earlier entry for the same location, so each location keeps only its
        // latest value while other locations' entries carry over.
        lastInfo.put(locationName, "N=" + nextSeqNumber);

        // now write it to String
        String seqInfoString = writeWaypointSequence(lastInfo);

        // now save in the preference
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString(WAYPOINT_SEQ_NUMBER_KEY, seqInfoString);
        edit.apply();

        // update the application
        BCNSettings.waypointSequenceNumber.set(nextSeqNumber);

    }

    private void waypointSequenceLetterSave(String locationName)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String seqInfo = sharedPref.getString(WAYPOINT_SEQ_LETTER_KEY, null);
        // get the last info
        int currentSeqLetter = BCNSettings.waypointSequenceLetter.get();
        int nextSeqLetter = currentSeqLetter + 1;

        // Take into account all previous information.
        HashMap<String, String> lastInfo = getWaypointSequenceSave(seqInfo);
        // Same flow as the number case, with an "L=" prefix and its own preference key, so the two
        // sequences never share a string.
        lastInfo.put(locationName, "L=" + nextSeqLetter);

        // now write it to String
        String seqInfoString = writeWaypointSequence(lastInfo);

        // now save in the preference
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString(WAYPOINT_SEQ_LETTER_KEY, seqInfoString);
        edit.apply();

        // update the application
        BCNSettings.waypointSequenceLetter.set(nextSeqLetter);

    }


    /**
     * Parses "a@N=3#b@L=1" into {a: "N=3", b: "L=1"}, and null gives an empty map. A "#" part
     * without "@" is skipped.
     */
    private HashMap<String, String> getWaypointSequenceSave(String seqInfoString)
    {
        HashMap<String, String> seqInfoMap = new HashMap<>();
        if (seqInfoString != null) {
            String[] seqInfoArray = seqInfoString.split("#");

            for (String kvpair: seqInfoArray)
            {
                String[] kv = kvpair.split("@");
                if (kv.length > 1) {
                    seqInfoMap.put(kv[0], kv[1]);
                }
            }
        }
        return seqInfoMap;
    }

    private String writeWaypointSequence(HashMap<String, String> seqInfoMap)
    {
        StringBuilder builder = new StringBuilder();
        boolean firstSeq = true;
        // HashMap iteration order is unspecified, so entries may be rewritten in a different order
        // on each save; readers search by name and do not depend on it.
        for (String key: seqInfoMap.keySet()) {
            String seqInfo = key + "@" + seqInfoMap.get(key);
            if (firstSeq) {
                firstSeq = false;
            }
            else {
                builder.append("#");
            }
            builder.append(seqInfo);
        }

        return builder.toString();
    }

    public int getWaypointSequenceNumber(String locationName)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String seqInfo = sharedPref.getString(WAYPOINT_SEQ_NUMBER_KEY, null);

        // With no stored string the result is 1; with a string that lacks this location,
        // getWaypointLastSequence gives 0 instead.
        int number = 1; // first location default

        if (seqInfo != null) {
            number = getWaypointLastSequence(seqInfo, locationName);
        }
        return number;
    }

    public int getWaypointSequenceLetter(String locationName)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String seqInfo = sharedPref.getString(WAYPOINT_SEQ_LETTER_KEY, null);

        int number = 0; // first A

        if (seqInfo != null) {
            number = getWaypointLastSequence(seqInfo, locationName);
        }
        return number;
    }

    private int getWaypointLastSequence(String seqInfoString, String locationName) {

        String[] tempInfoArray = seqInfoString.split("#");
        for (String kvpair: tempInfoArray) {
            String[] kv = kvpair.split("@");
            if (kv.length > 1 && kv[0].equals(locationName)) {
                // The value part such as "N=4" is split at "=" and the number after it parsed, so
                // "camp@N=4" gives 4; the first matching entry wins and 0 means the location was
                // not found.
                String[] lastVal = kv[1].split("=");
                Log.w(LOG_TAG, "Last Sequence: " + lastVal[1]);
                return Integer.parseInt(lastVal[1]);
            }
        }
        return 0;
    }

    public void reloadWaypointSequence(String locationName) {

        // Both counters are overwritten for the location whatever the current name format, so
        // switching format later still resumes from that location's saved value.
        BCNSettings.waypointSequenceLetter.set(getWaypointSequenceLetter(locationName));
        BCNSettings.waypointSequenceNumber.set(getWaypointSequenceNumber(locationName));
    }
}
