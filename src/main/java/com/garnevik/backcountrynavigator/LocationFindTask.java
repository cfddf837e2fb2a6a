/*
 * Looks up a place name in the background and hands the listener a map from readable place labels
 * to positions. It first asks the Android Geocoder, up to ten times, and stops at the first call
 * that returns any addresses. If every attempt comes back empty, it queries PlacesProvider
 * instead. An IOException from the Geocoder skips straight to that same PlacesProvider lookup. A
 * JSONException or any other exception is logged, reported to Crashlytics and stored in
 * exceptionText, and the listener then receives null instead of a map.
 */
package com.garnevik.backcountrynavigator;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.places.PlaceAddress;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.places.GeoName;
import com.garnevik.specimen.places.PlacesProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Find places that match search string
 *
 */
public class LocationFindTask extends AsyncTask<String, Integer, Map<String, Position>> {
    /**
     * Caps how many matches each lookup asks for. Only one source fills the map, so it holds at
     * most five entries, and fewer when labels repeat.
     */
    static final int MAXRESULTS = 5;

    /**
     * Receives whatever doInBackground returned, passed on through onPostExecute. A null argument
     * means the lookup failed and exceptionText holds the message.
     */
    interface Listener {
        void onResult(Map<String, Position> map);
    }

    // Geocoder can return a set of locations matching search string

    Geocoder coder;
    Listener listener;
    /**
     * Stays null unless a caught exception made doInBackground return null.
     */
    public String exceptionText = null;


    public LocationFindTask(Context parent, Listener listener) {
        coder = new Geocoder(parent);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Map<String, Position> positionLocations) {
        super.onPostExecute(positionLocations);
        listener.onResult(positionLocations);
    }

    @Override
    protected Map<String, Position> doInBackground(String... params){

        // Only the first argument is used as the search text.
        String place=params[0];
        Map<String, Position> posLocations = new HashMap<>();

        try {
            // Geocoder may return null or an empty list, so the call is repeated. Example: if the
            // third call yields two addresses, both are stored and returned, and PlacesProvider is
            // never queried.
            for (int retry = 0; retry< 10; retry++) {
                List<Address> address = coder.getFromLocationName(place, MAXRESULTS);
                if (address != null && address.size() > 0) {
                    for (Address a : address) {
                        // Keys are the PlaceAddress text, so two addresses with the same text
                        // leave one entry, the later one winning.
                        posLocations.put(new PlaceAddress(a).toString(), new Position(a.getLongitude(), a.getLatitude()));
                    }
                    return posLocations;
                }
            }

            // Reached only after all ten Geocoder attempts came back null or empty.
            List<GeoName> geonames = PlacesProvider.placesFind(place, MAXRESULTS);
            Log.d("LocationFindTask", "FOUND PLACES COUNT = " + geonames.size());
            if( geonames != null && geonames.size() > 0) {
                for( GeoName entry : geonames ) {
                    posLocations.put(entry.toString(), new Position(entry.getLongitude(), entry.getLatitude()));
                }
            }
            return posLocations;
        } catch( IOException e ) {
            // An IOException here can only come from the Geocoder, before anything was stored, so
            // the remaining attempts are abandoned and the still-empty map goes to the
            // PlacesProvider fallback.
            return getGeoNamesPlaces(place, posLocations);
        } catch (JSONException e) {
            Log.e("LocationFindTask","Message: "+e.getMessage(),e);
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionText = e.getMessage();
            return null;
        } catch (Exception e) {
            Log.e("LocationFindTask","Message: "+e.getMessage(),e);
            exceptionText = e.getMessage();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Fills the given map with PlacesProvider matches, keyed by each GeoName's text, and returns
     * it. On a JSONException it records the message and returns null.
     */
    private Map<String, Position> getGeoNamesPlaces(String place, Map<String, Position> posLocations) {
        try {
            List<GeoName> geonames = PlacesProvider.placesFind(place, MAXRESULTS);
            Log.d("LocationFindTask", "FOUND GEONAMES COUNT = " + geonames.size());
            if( geonames != null && geonames.size() > 0) {
                for( GeoName entry : geonames ) {
                    posLocations.put(entry.toString(), new Position(entry.getLongitude(), entry.getLatitude()));
                }
            }
            return posLocations;
        } catch (JSONException e) {
            Log.e("LocationFindTask","Message: "+e.getMessage(),e);
            FirebaseCrashlytics.getInstance().recordException(e);
            exceptionText = e.getMessage();
            return null;
        }
    }

}
