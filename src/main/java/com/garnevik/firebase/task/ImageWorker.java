package com.garnevik.firebase.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.garnevik.os.AsyncTask;

import java.util.WeakHashMap;

/**
 * Loads images into image views off the main thread: from the memory cache at once, otherwise
 * the view shows the loading image while a task makes the bitmap (processBitmap) and puts it in
 * the view, unless the view was given other work in the meantime.
 */
public abstract class ImageWorker {
    /**
     * The task working for each view (main thread only)
     */
    private static final WeakHashMap<ImageView, BitmapWorkerTask> sWork = new WeakHashMap<>();

    protected final Context mContext;
    private ImageCache mImageCache;
    private int mLoadingImage;

    protected ImageWorker(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    protected ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * Shows the image of data (an url) in the view.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            cancelWork(imageView);
            return;
        }
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(String.valueOf(data)) : null;
        if (bitmap != null) {
            cancelWork(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        BitmapWorkerTask running = sWork.get(imageView);
        if (running != null) {
            // already loading this image
            if (running.mData.equals(data))
                return;
            running.cancel(true);
        }
        BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
        sWork.put(imageView, task);
        if (mLoadingImage != 0)
            imageView.setImageResource(mLoadingImage);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops the loading of the view's image, if one is under way.
     */
    public static void cancelWork(ImageView imageView) {
        BitmapWorkerTask task = sWork.remove(imageView);
        if (task != null)
            task.cancel(true);
    }

    public void closeCache() {
        if (mImageCache != null)
            mImageCache.close();
    }

    /**
     * Makes the bitmap of data (on a worker thread); null when there is none.
     */
    protected abstract Bitmap processBitmap(Object data);

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final Object mData;
        private final ImageView mImageView;

        BitmapWorkerTask(Object data, ImageView imageView) {
            mData = data;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = processBitmap(mData);
            if (bitmap != null && mImageCache != null)
                mImageCache.addBitmapToMemCache(String.valueOf(mData), bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (sWork.get(mImageView) != this)
                return;
            sWork.remove(mImageView);
            // without an image the view keeps the loading image
            if (bitmap != null)
                mImageView.setImageBitmap(bitmap);
        }
    }
}
