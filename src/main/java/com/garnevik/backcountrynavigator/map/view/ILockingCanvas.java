package com.garnevik.backcountrynavigator.map.view;

import android.graphics.Canvas;

import com.garnevik.backcountrynavigator.nav.Position;

public interface ILockingCanvas {
    /** Acquires the map canvas.  The caller should immediately
     * release the canvas.
     */
    public Canvas acquireMapCanvas();
    /**Releases the map canvas.*/
    public void releaseMapCanvas();
    /** Releases a canvas used to write the foreground bitmap.
     * */
    public void releaseOverlayCanvas();

    /** Acquires the lock on the Overlay Canvas*/
    Canvas acquireOverlaycanvas();


    public boolean getRequestID(int i);
    /**
     * Records position and zoom as the rendered state. With copyBase the current basemap is kept,
     * shifted by markerx and markery.
     */
    public void clearCanvas(Position position, int zoomlevel, int markerx, int markery, boolean copyBase);

}
