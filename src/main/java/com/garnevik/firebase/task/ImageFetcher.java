/*
 * Turns a catalogue image url into a bitmap for ImageWorker's background task: the url maps to a
 * disk cache file, which is downloaded only when it is absent and then decoded at a reduced sample
 * size. A download is written to a part file and renamed into place once complete. Decoding reads
 * the file twice, first for its size and then for its pixels.
 */
package com.garnevik.firebase.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the catalogue's images by url into the disk cache (addImageCache first) and decodes
 * them no larger than needed for the given size.
 */
public class ImageFetcher extends ImageWorker {
    private static final String TAG = "ImageFetcher";
    private final int mImageWidth;
    private final int mImageHeight;

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context);
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public ImageFetcher(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        String url = String.valueOf(data);
        File file = getImageCache().getDiskCacheFile(url);
        // An existing file is reused without a new download; a failed download yields null, so the
        // view keeps its loading image.
        if (!file.exists() && !downloadUrlToFile(url, file))
            return null;
        return decodeSampledBitmapFromFile(file, mImageWidth, mImageHeight);
    }

    /**
     * False when the image cannot be had; nothing is left in the cache then.
     */
    private boolean downloadUrlToFile(String urlString, File file) {
        // The thread id keeps two workers fetching the same url from writing into one part file,
        // e.g. "<hash>.17.part" for thread 17.
        File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(BCNSettings.serverUrl(urlString)).openConnection();
            // Any status but 200, redirects included, is a failure and nothing is written.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Error in downloadBitmap - " + urlString + " : " + urlConnection.getResponseCode());
                return false;
            }
            try (InputStream in = urlConnection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            // The cache name appears only after the whole body is written and both streams are
            // closed, so a half-downloaded file is never decoded from it.
            return part.renameTo(file);
        } catch (IOException e) {
            Log.e(TAG, "Error in downloadBitmap - " + urlString + " : " + e);
            part.delete();
            return false;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Decodes with the largest power-of-two step that keeps the image at least reqWidth by
     * reqHeight.
     */
    static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            try (InputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int inSampleSize = 1;
            // E.g. a 4000x3000 image asked for at 1000x1000: step 2 gives 2000x1500, step 4 would
            // leave 750 rows, so it stops at 2; an image already smaller than the request keeps 1.
            while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
                inSampleSize *= 2;
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            // A new stream is opened because the bounds pass consumed the first one.
            try (InputStream in = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error decoding " + file + " : " + e);
            return null;
        }
    }
}
