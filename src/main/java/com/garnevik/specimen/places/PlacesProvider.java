package com.garnevik.specimen.places;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Finds places by name in the imported places database (Database), so a search still answers
 * when the geocoder cannot be reached.
 */
public class PlacesProvider {

    /**
     * Names that start with the query, at most maxResults of them. Returns an empty list, not
     * null, when nothing matches or the places database cannot be opened. JSONException is the
     * failure the callers handle for a place lookup; this local search does not raise it.
     */
    public static List<GeoName> placesFind(String query, int maxResults) throws JSONException {
        List<GeoName> found = new ArrayList<GeoName>();
        Database db = Database.getInstance();
        if (db == null) {
            Log.e("PlacesProvider", "places database not available");
            return found;
        }
        for (GeoName place : db.getPlaces(query)) {
            if (found.size() >= maxResults) {
                break;
            }
            found.add(place);
        }
        return found;
    }
}
