/*
 * Keeps one pair of square ARGB bitmaps, a base map and a foreground overlay, each guarded by its
 * own fair lock, so drawing and display threads can share them. Writers block on acquireMapCanvas
 * or acquireOverlaycanvas; readers call getBaseMapBitmap or getForegroundBitmap, which wait at
 * most 120 ms and return null on timeout. Each successful acquire must be paired with the matching
 * release on the same thread, since ReentrantLock.unlock throws when the caller does not hold the
 * lock. clearCanvas takes both locks, records the zoom level and position, rebuilds the buffers
 * and swaps them.
 */
package com.garnevik.backcountrynavigator.map.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.garnevik.backcountrynavigator.nav.Position;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public class LockedCanvas implements ILayeredPlane,ILockingCanvas {
    /**
     * The single shared instance, created lazily by getInstance.
     */
    static LockedCanvas _instance;
    private Bitmap baseBitmap;
    private Bitmap foregroundBitmap;
    //locks for the respective bitmaps
    ReentrantLock lockBase = new ReentrantLock(true);
    ReentrantLock overlayLock=new ReentrantLock(true);

    /**
     * Upper bound for the tryLock waits in the two bitmap getters.
     */
    final long TIMEOUTINMILLISECONDS=120L;

    //DISPLAY AREA
    int W;
    int H;
    AtomicInteger renderedLevel=new AtomicInteger(1);
    /**
     * Stays null until the first clearCanvas call.
     */
    AtomicReference<Position> renderedPosition=new AtomicReference<>();

    AtomicLong starttime=new AtomicLong(0);
    final boolean flag=false;
    @Override
    public int getW() {
        return W;
    }

    @Override
    public int getH() {
        return H;
    }


    private LockedCanvas(Context context)
    {
        // Get the screen's size in pixels
        int height = context.getResources().getDisplayMetrics().heightPixels;
        int width=context.getResources().getDisplayMetrics().widthPixels;
        // Using the diagonal keeps the bitmap covering the screen at any rotation; for 1080x1920,
        // sqrt(1166400+3686400)=2202.9, so both sides become 2203.
        int hypotenuse=(int)Math.ceil(
                Math.sqrt(width*width+height*height));
        //make the canvas big enough to account for rotating the display
        this.W =hypotenuse ;
        this.H = hypotenuse;

        //keep a double buffer
        baseBitmap=Bitmap.createBitmap(this.W,this.H,Bitmap.Config.ARGB_8888);
        baseBitmap.eraseColor(Color.WHITE);
        foregroundBitmap=Bitmap.createBitmap(this.W, this.H, Bitmap.Config.ARGB_8888);
        // Alpha 0 makes the overlay fully transparent at start.
        foregroundBitmap.eraseColor(Color.argb(0,255,255,255));


    }

    /**
     * Synchronized so concurrent first calls build only one instance; the context is used only on
     * that first call and ignored afterwards.
     */
    public synchronized static LockedCanvas getInstance(Context context)
    {
        if (_instance==null)
            _instance=new LockedCanvas(context);
        return _instance;
    }

    @Override
    public Canvas acquireMapCanvas()
    {
        // Blocks with no timeout, and the lock stays held until releaseMapCanvas; each call wraps
        // the current base bitmap in a new Canvas.
        lockBase.lock();
        logStart();

      return new Canvas(baseBitmap);
    }

    @Override
    public void releaseMapCanvas()
    {
        // An unlock by a thread not holding the lock is logged and reported instead of thrown.
        try {
            lockBase.unlock();
            logRelease();
        } catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().log("LockedCanvas Release Map Failure");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("LockedCanvas","Release", e);
        }
    }



    @Override
    public Canvas acquireOverlaycanvas()
    {
        overlayLock.lock();
        return new Canvas(foregroundBitmap);
    }

    @Override
    public void releaseOverlayCanvas()
    {
        try {
            overlayLock.unlock();
        } catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().log("LockedCanvas Release Failure");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("LockedCanvas", "Release",e );
        }
    }


    @Override
    public Bitmap getBaseMapBitmap() {

        try {
            logStartTryLock();
            // On success the bitmap is returned with the lock still held, so the caller must call
            // releaseBasemapBitmap; reentrant locking means each nested acquire needs its own
            // release.
            if (lockBase.tryLock(TIMEOUTINMILLISECONDS,TimeUnit.MILLISECONDS))
            {
                logStart();
                return baseBitmap;
            }
        } catch (InterruptedException e) {
            Log.e("LockedCanvas", "BaseLock Interrupted", e);
            FirebaseCrashlytics.getInstance().log("BaseLock Interrupted");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        //give up when the lock could not be acquired in time
        Log.w("BaseLock","timeout="+TIMEOUTINMILLISECONDS+" queue="+overlayLock.getQueueLength());

        return null;
    }

    @Override
    public void releaseForegroundBitmap() {
        // Unlike releaseOverlayCanvas, this unlock is not wrapped, so a caller not holding the
        // lock gets the exception.
        overlayLock.unlock();
    }

    @Override
    public boolean getRequestID(int i) {
        //requests are not tracked
        return false;
    }

    @Override
    public Bitmap getForegroundBitmap() {
        try {
            if (overlayLock.tryLock(TIMEOUTINMILLISECONDS,TimeUnit.MILLISECONDS))
            {
                return this.foregroundBitmap;
            }
        } catch (InterruptedException e) {
            FirebaseCrashlytics.getInstance().log("LockedCanvas OverlayLock Interrupted");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("LockedCanvas", "OverlayLock Interrupted", e);
        }
        //give up when the lock could not be acquired in time
       Log.w("OverlayLock","timeout="+TIMEOUTINMILLISECONDS+" queue="+overlayLock.getQueueLength());
        return null;


    }

    @Override
    public void releaseBasemapBitmap() {
        logRelease();

        lockBase.unlock();

    }


    @Override
    public void clearCanvas(Position position, int zoomlevel, int markerx, int markery, boolean copyBase) {
        // Locks are taken overlay first, then base; any other code holding both should follow this
        // order or the two threads can deadlock.
        overlayLock.lock();
        lockBase.lock();
        logStart();
        renderedLevel.set(zoomlevel);
        renderedPosition.set(position);


        try {
            // The foreground becomes opaque white; with copyBase the old base is drawn onto it
            // shifted by markerx and markery, so markerx of -50 moves the map 50 px left.
            this.foregroundBitmap.eraseColor(Color.argb(0xFF,0xFF,0xFF,0xFF));
            if (copyBase)
            {
                Canvas c=new Canvas(this.foregroundBitmap);
                c.drawBitmap(baseBitmap,markerx,markery,null);
            }
            // After the swap the prepared image is the new base, and the transparent old base
            // becomes the overlay.
            baseBitmap.eraseColor(Color.argb(0,0xFF,0xFF,0xFF));
            //swap the two
            Bitmap tempbase=this.foregroundBitmap;
            this.foregroundBitmap =baseBitmap;
            baseBitmap = tempbase;
        } catch (Throwable e) {
            FirebaseCrashlytics.getInstance().log("ClearCanvas");
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            overlayLock.unlock();
            logRelease();
            lockBase.unlock();
        }
    }

    @Override
    public int requestRendering(Position p,int width,int height, int level) {
        // No rendering happens here; the result is always 0.
        return 0;
    }

    @Override
    public int getRenderedLevel() {
        return renderedLevel.get();
    }

    @Override
    public Position getRenderedAt() {
       return renderedPosition.get();

    }

    /**
     * These hooks are empty, so the calls around lock use have no effect.
     */
    private void logStart()
    {
    }
    private void logRelease()
    {
    }
    private void logStartTryLock()
    {
    }
}
