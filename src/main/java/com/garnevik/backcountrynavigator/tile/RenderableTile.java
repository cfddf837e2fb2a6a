/*
 * Holds one map tile image as a ready bitmap, encoded bytes or a file path, along with a status
 * code. Non-negative status values mean usable and negative values name a failure. getBitmap
 * decodes the bytes or the file lazily, rejects implausible sizes, and keeps the result only when
 * the shared decode options could be made purgeable. recycle and doneWithBitmap release the kept
 * bitmap, after which bytes or a path can be decoded again.
 */
package com.garnevik.backcountrynavigator.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Wrapper for rendering tile.
 */

public class RenderableTile {

    public static final int READY = 0;

    public static final int ONFILE = 1;
    public static final int OUTOFRANGE = -1;
    public static final int UNABLETORETRIEVE = -2;
    public static final int NOCONNECTION = -3;
    public static final int ERROR_403 = -4; // Not Authorized
    public static final int NOTSTORED = -5; // Not stored in cache, possibly never available
    public static final int NOMAPSOURCE = -6;


    int status;

    byte[] data;

    Bitmap bitmap = null;

    String pathToBitmap = null;


    /**
     * Status-only tile with no image, for reporting a failure or state.
     */
    public RenderableTile(int status) {
        this.status = status;
        this.data = null;
        this.bitmap = null;


    }

    final boolean CHECKSIZEFIRST = true;

    /**
     * Status is left at its default of 0, which is READY.
     */
    public RenderableTile(Bitmap bitmap) {

        this.bitmap = bitmap;
    }

    public RenderableTile(String pathToMapsForgeBitMap) {
        this.status = RenderableTile.READY;
        this.pathToBitmap = pathToMapsForgeBitMap;
    }

    public RenderableTile(byte[] data) {
        this.data = data;
        // The decoded bitmap is kept only when PURGEABLE is true; otherwise this call decodes
        // once, discards the result, and later getBitmap calls decode again.
        this.getBitmap();  // Force early creation
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    String packageName = "";

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Bitmap getBitmap() {
        //This will probably be slow; try to keep bitmapped data
        if (this.bitmap != null) return this.bitmap;

        if (data != null) {
            try {
                if (CHECKSIZEFIRST) {
                    BitmapFactory.Options sizeopt = new BitmapFactory.Options();
                    sizeopt.inJustDecodeBounds = true;
                    // Reads only the dimensions, each of which must be between 1 and 512. A 256 by
                    // 256 tile passes and a 1024-wide image is rejected. Data that cannot be
                    // decoded reports -1 and is rejected too; rejections are logged to Crashlytics
                    // and return null.
                    BitmapFactory.decodeByteArray(data, 0, data.length, sizeopt);
                    // If bitmap check out for size, toss
                    if ((sizeopt.outHeight > 512) || (sizeopt.outHeight < 1) ||
                            (sizeopt.outWidth > 512) || (sizeopt.outWidth < 1)) {
                        // Log message
                        String log = "Bitmap size not expected:" + sizeopt.outWidth + "," + sizeopt.outHeight + "," + sizeopt.outMimeType;
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.log(log);
                        return null;  // Let caller deal with possibility of null bitmap
                    }
                }

                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Decode failures and out-of-memory errors here return null instead of
                // propagating.
                if (PURGEABLE)
                    this.bitmap = bm;
                return bm;
            } catch (Exception e0) {
                return null;
            } catch (OutOfMemoryError e) {
                return null;
            }
        } else if (this.pathToBitmap != null) {
            try {
                Bitmap bm = BitmapFactory.decodeFile(this.pathToBitmap, options);
                if (PURGEABLE)
                    this.bitmap = bm;
                return bm;
            } catch (Exception e0) {
                return null;
            } catch (OutOfMemoryError e) {
                return null;
            }
        }
        return null;
    }

    public byte[] getData() {
        return this.data;
    }

    /**
     * Declared before the static block so it exists when the block sets its fields, since static
     * initialisers run in source order.
     */
    static final BitmapFactory.Options options = new BitmapFactory.Options();
    static boolean PURGEABLE;

    static {
        boolean purgable;
        try {
            // The fields are set by reflection, and PURGEABLE becomes true only if both were found
            // and set.
            BitmapFactory.Options.class.getField("inPurgeable").setBoolean(options, true);
            BitmapFactory.Options.class.getField("inInputShareable").setBoolean(options, true);
            purgable = true;

        } catch (NoSuchFieldException nsfe) {
            purgable = false;
            Log.w("Renderabletile", "Unable to set BitMapFactory.Options", nsfe);
        } catch (SecurityException se) {
            purgable = false;
            Log.e("Renderabletile", "Unable to set BitMapFactory.Options", se);
        } catch (IllegalArgumentException iae) {
            purgable = false;
            Log.e("Renderabletile", "Unable to set BitMapFactory.Options", iae);
        } catch (IllegalAccessException iae) {
            purgable = false;
            Log.e("Renderabletile", "Unable to set BitMapFactory.Options", iae);
        }

        PURGEABLE = purgable;
    }


    /**
     * Same effect as recycle: the kept bitmap is recycled and dropped, so it must not be used
     * afterwards.
     */
    public void doneWithBitmap() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    public void recycle() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

}
