package com.garnevik.backcountrynavigator.map.view;

import android.graphics.Bitmap;

import com.garnevik.backcountrynavigator.nav.Position;

/**
 * Readers call the get methods and then the matching release only when the result was non-null. A
 * null result means the lock was not taken.
 */
public interface ILayeredPlane {
    /** Returns W dimension of the bitmap of overlay*/
    public int getW();
    /** Returns H dimension of the bitmap of overlay*/
    public int getH();
    /** Returns the basemap bitmap, or null if its lock could not be acquired in time*/
    public Bitmap getBaseMapBitmap();
    /** Returns the foreground overlay, or null if its lock could not be acquired in time*/
    public Bitmap getForegroundBitmap();
    /** Indicates basemap is finished being drawn*/
    public void releaseBasemapBitmap();
    /** Indicates foreground overlay is finished being read*/
    public void releaseForegroundBitmap();
    /** Requests and renders a view to the map*/
    public int requestRendering(Position p, int width, int height, int level);
    /** The zoom level of rendered view*/
    public int getRenderedLevel();
    /** The position of the requested rendering location*/
    public Position getRenderedAt();


}
