/*
 * Runs a place search in the background and hands the matches to a Listener. doInBackground takes
 * the first parameter as the query and asks PlacesProvider.placesFind for up to MAXRESULTS places.
 * onPostExecute then passes that list, or null after a failed search, to listener.onResult.
 */
package com.garnevik.specimen.places;

import android.content.Context;
import android.location.Geocoder;
import android.util.Log;

import com.garnevik.os.AsyncTask;

import java.util.List;

import org.json.JSONException;

/**
 * Place Find Task moves location result to object for clients to consume
 */
public class PlaceFindTask extends AsyncTask<String, Integer, List<GeoName>> {
    static final int MAXRESULTS = 10;
    Geocoder coder;
    Listener listener;
    /**
     * Holds the JSONException message after a failed search and stays null otherwise, so a
     * listener that gets null can read the reason here.
     */
    public String exceptionText = null;

    public PlaceFindTask(Context context, Listener listener) {
        coder = new Geocoder(context);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(List<GeoName> result) {
        super.onPostExecute(result);
        this.listener.onResult(result);
    }

    @Override
    protected List<GeoName> doInBackground(String... params) {
        // Only the first parameter is read, so execute must be given at least one query string.
        String query = params[0];
        List<GeoName> geonames;
        try {
            geonames = PlacesProvider.placesFind(query, MAXRESULTS);
            Log.e("LocationFindTask", "FOUND PLACES COUNT = " + geonames.size());
        } catch (JSONException e) {
            Log.e("LocationFindTask", "Message: " + e.getMessage(), e);
            exceptionText = e.getMessage();
            geonames = null;
        }
        return geonames;
    }

    interface Listener {
        public void onResult(List<GeoName> places);
    }

}
