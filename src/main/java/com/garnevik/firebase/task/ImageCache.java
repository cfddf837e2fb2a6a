package com.garnevik.firebase.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Cache of the catalogue's images: decoded bitmaps in memory (an LRU sized as a share of the
 * heap) and the downloaded image files on disk, in a folder of the app's cache directory. One
 * cache is kept per folder, so the screens and fragments naming the same folder share it.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    private static final HashMap<String, ImageCache> sCaches = new HashMap<>();

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    /**
     * Where the files go (the folder name under the app's cache directory) and how much memory the
     * bitmaps may take.
     */
    public static class ImageCacheParams {
        File diskCacheDir;
        int memCacheSize = 5 * 1024 * 1024;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * The memory cache's size as a share of the app's maximum heap, e.g. 0.25f for a quarter.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
        }
    }

    private ImageCache(ImageCacheParams params) {
        mDiskCacheDir = params.diskCacheDir;
        mDiskCacheDir.mkdirs();
        // sized in bytes of bitmap data
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * The cache of the params' folder, made on first use.
     */
    static synchronized ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        String key = params.diskCacheDir.getPath();
        ImageCache cache = sCaches.get(key);
        if (cache == null) {
            cache = new ImageCache(params);
            sCaches.put(key, cache);
        }
        return cache;
    }

    public Bitmap getBitmapFromMemCache(String data) {
        return mMemoryCache.get(data);
    }

    public void addBitmapToMemCache(String data, Bitmap bitmap) {
        mMemoryCache.put(data, bitmap);
    }

    /**
     * The file that holds (or will hold) the image downloaded from this url.
     */
    public File getDiskCacheFile(String data) {
        return new File(mDiskCacheDir, hashKeyForDisk(data));
    }

    /**
     * Drops the bitmaps from memory; the downloaded files stay for the next time.
     */
    public void close() {
        synchronized (ImageCache.class) {
            sCaches.remove(mDiskCacheDir.getPath());
        }
        mMemoryCache.evictAll();
    }

    private static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, digest.digest(key.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
            return String.valueOf(key.hashCode());
        }
    }
}
