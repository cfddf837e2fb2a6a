/*
 * Renders symbol icons into bitmaps and keeps them in a process-wide LRU cache bounded by memory
 * and keyed by path. Each public getter goes through getBitmapCache. It loads an SVG from the
 * app's "svg/" assets, or, for names starting "cu_", an SVG or PNG from the user icon folder. It
 * then draws the image into a bitmap capped by a dimension resource and caches the result. One
 * instance is shared through getINSTANCE, and the cache lives as long as that instance.
 */
package com.garnevik.backcountrynavigator.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import androidx.collection.LruCache;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LRUBitmapCaching {
    private static final String LOG_TAG = LRUBitmapCaching.class.getSimpleName();
    private static LRUBitmapCaching INSTANCE;
    private boolean isResize = false;
    private LruCache<String, Bitmap> lruCache;
    /**
     * Edge length in pixels, read from resources; it caps SVG renders and sets the square size of
     * PNG icons.
     */
    private int noneScaledDefaultSize = 0;

    private Context mContext;

    private LRUBitmapCaching(Context context) {
        mContext = context;

        //maximum available memory
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        noneScaledDefaultSize = mContext.getResources().getDimensionPixelSize(R.dimen.bcn_svg_none_scale_default_size);
        // A quarter of the heap: for example, 262144 KB of maximum memory gives a 65536 KB cache.
        final int cacheSize = maxMemory / 4;

        lruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                super.sizeOf(key, bitmap);
                // Each entry is weighed in kilobytes; on older API levels the byte count is
                // rebuilt as row bytes times height, for example 384 * 96 = 36864 bytes, which is
                // 36 KB.
                if (Build.VERSION.SDK_INT >= 9) {
                    return bitmap.getByteCount() / 1024;
                } else {
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            }
        };
    }

    public static LRUBitmapCaching getINSTANCE(Context context) {
        // Only the first call's context is used, and later arguments are ignored.
        if (INSTANCE == null)
            INSTANCE = new LRUBitmapCaching(context);

        return INSTANCE;
    }


    private Bitmap getBitmapCache(String path, double size) {
        // A null path falls back to a default asset symbol.
        if(path == null)
            path = "s_triangle_red.svg";

        SVG svg = null;
        Bitmap bmp = null;
        Picture picture = null;
        try {
            if (lruCache.get(path) == null) {
                // Names with neither extension are treated as SVG; the ".png" test ignores case,
                // but the ".svg" test does not.
                if (!path.toLowerCase().endsWith(".png") && !path.endsWith(".svg"))
                    path = path + ".svg";

                // "cu_" marks an icon in the user icon folder, and the three-character prefix is
                // removed to get the file name.
                if (path.startsWith("cu_")) {
                    if(path.endsWith(".svg")){
                        String svgString = path.substring(3, path.length());
                        File svgFolder = new File(BCNSettings.IconFolder.get() + "/" + svgString);
                        svg = SVG.getFromInputStream(new FileInputStream(svgFolder));
                    }
                } else
                    svg = SVG.getFromAsset(mContext.getAssets(), "svg/" + path);

                if (svg != null) {
                    picture = svg.renderToPicture();
                }

            } else {
                bmp = lruCache.get(path);
            }
        } catch (SVGParseException e) {
            Log.e(LOG_TAG,"SVGParseException : "+e.getMessage());

        } catch (IOException e) {
            Log.e(LOG_TAG,"IOException : "+e.getMessage());

        }

        // Clamps each dimension on its own, then draws the picture scaled into that box: with a
        // cap of 96, 200x150 becomes 96x96 and 64x200 becomes 64x96.
        try {
            if (picture != null) {
                int width = picture.getWidth();
                int height = picture.getHeight();

                if (width > noneScaledDefaultSize)
                    width = noneScaledDefaultSize;
                if (height > noneScaledDefaultSize)
                    height = noneScaledDefaultSize;

                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                new Canvas(bmp).drawPicture(picture, new RectF(0, 0, width, height));
            } else {
                //for cu symbol file
                if (path.toLowerCase().endsWith(".png")) {
                    String imgPath = path.substring(3, path.length());
                    String cyFile = BCNSettings.IconFolder.get() + "/" + imgPath;
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    bmp = BitmapFactory.decodeFile(cyFile, opt);
                    bmp = Bitmap.createScaledBitmap(bmp   , noneScaledDefaultSize, noneScaledDefaultSize, true);
                }
            }
        } catch (NullPointerException nEx) {
            nEx.printStackTrace();
        }

        // Only successful loads are cached, stored under the path after any added ".svg" suffix.
        if(path != null && bmp != null)
            lruCache.put(path, bmp);
        return bmp;
    }


    public Bitmap getSmallBitmapSymbol(String path, double size) {
        return getBitmapCache(path, size);
    }

    public Bitmap getSymbolNoneScale(String path) {
        return getBitmapCache(path, 0);
    }

    /**
     * Checks the key exactly as given, with no extension added.
     */
    public boolean isCache(String id) {
        Bitmap bitmap = lruCache.get(id);
        if (bitmap != null)
            return true;
        else
            return false;
    }

    /**
     * Warms the cache for one symbol and discards the bitmap.
     */
    public synchronized void cacheBitmapId(String id) {
        getBitmapCache(id , 0);
    }


    public void setIsResizeable(boolean isResize) {
        this.isResize = isResize;
    }
}
