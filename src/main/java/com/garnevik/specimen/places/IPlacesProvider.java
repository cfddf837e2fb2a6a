package com.garnevik.specimen.places;

import android.database.Cursor;

/**
 * Interface exposed to our clients to query places for a map area.
 */
public interface IPlacesProvider {

    /**
     * Callers must pass bounds in this order: maxlat, minlon, minlat, maxlon.
     */
    public Cursor getPlacesForArea(float maxlat, float minlon, float minlat, float maxlon);

    public void requestArea(float xcenter, float ycenter, float mininc);
}
