package com.garnevik.backcountrynavigator.view;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Scale gesture detector that picks an implementation suited to the
 * platform version, so the app still runs on older devices.
 * 
 */
public abstract class VersionedScaleGestureDetector {
    /**
     * Set by newInstance only after construction, and the gesture callbacks below call it
     * unchecked, so a detector must come from newInstance.
     */
    OnGestureListener mListener;

    /**
     * Callback interface for a class to receive scaling events from
     * VersionedScaleGestureDetector.
     * 
     */
    public interface OnGestureListener {

        /**
         * This fires while the user is scaling with fingers down to give
         * immediate feedback
         * 
         * @param factor
         * 
         * 
         **/
        void onScale(float factor, float focusX, float focusY);

        /**
         * This fires when the user completes the pinch to resize. This doesn't
         * get called for 1.6 and lower
         * 
         * 
         * @param factor
         * @see #onScale(float, float, float)
         */
        void onReScale(float factor, float focusX, float focusY);
    };

    private static final String TAG = "VersionedGestureDetector";

    /**
     * Call this method to create a new instance of VersionedScaleGestureDetector.
     * This will either return a 1.6 compatible class for older versions of
     * Android or a version of the class that supports ScaleGestureDetector.
     * 
     * 
     * @param context
     * @param listener
     */
    public static VersionedScaleGestureDetector newInstance(Context context,
            OnGestureListener listener) {
        VersionedScaleGestureDetector detector;
        // Build.VERSION.SDK is the API level as a string. Below 5 uses no scaling, 5 to 7 uses
        // this package's ScaleGestureDetector, and 8 and up uses
        // android.view.ScaleGestureDetector.
        String version = Build.VERSION.SDK;
        int sdkVersion = Integer.parseInt(version);
        if (sdkVersion < 5) {
            detector = new CupcakeDetector();
        } else if (sdkVersion < 8) {
            detector = new EclairDetector(context);
        } else {
            detector = new FroyoDetector(context);
        }
        Log.d(TAG, "Created new " + detector.getClass());
        // Assigned before the detector is returned, so it is in place before any touch event can
        // reach a callback.
        detector.mListener = listener;
        return detector;
    }

    public abstract float getFocusX();

    public abstract float getFocusY();

    public abstract float getInflationScale();

    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract boolean shouldDrag();

    public abstract boolean shouldInflate();

    /**
     * Tells the view container that has been rendered
     */
    public abstract void setRenderDone();

    /**
     * Fallback with no pinch support: it always allows dragging, never inflates, keeps the scale
     * at 1 and the focus at 0,0, and consumes every event.
     */
    private static class CupcakeDetector extends VersionedScaleGestureDetector {
        float inflationScale = 1f;
        float focusX = 0;
        float focusY = 0;

        @Override
        public boolean shouldDrag() {
            return true;
        }

        @Override
        public boolean shouldInflate() {
            return false;
        }

        @Override
        public float getInflationScale() {
            return inflationScale;
        };

        @Override
        public float getFocusX() {
            return focusX;
        }

        @Override
        public float getFocusY() {
            return focusY;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }

        @Override
        public void setRenderDone() {
        }

    }

    /**
     * Reuses the Cupcake fields (inflationScale, focusX, focusY) and the always-true onTouchEvent.
     */
    private static class EclairDetector extends CupcakeDetector implements
            ScaleGestureDetector.OnScaleGestureListener {

        boolean mShouldInflate = false;
        private ScaleGestureDetector mDetector;

        public EclairDetector(Context context) {
            super();
            mDetector = new ScaleGestureDetector(context, this);
        }

        /**
         * Leaves mDetector null, so shouldDrag and onTouchEvent only work on instances built with
         * the Context constructor.
         */
        public EclairDetector() {
            super();

        }

        @Override
        public boolean shouldDrag() {
            // Dragging is blocked while the detector is mid-gesture and also from the first
            // onScale until onScaleEnd.
            return !mDetector.isInProgress() && !mShouldInflate;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            mDetector.onTouchEvent(event);
            // The event is always consumed, whether or not the detector used it.
            return super.onTouchEvent(event);
        }

        @Override
        public boolean shouldInflate() {
            return mShouldInflate;
        }

        public boolean onScale(ScaleGestureDetector detector) {
            mShouldInflate = true; /* do this first for the case no scale */
            // inflationScale is the product of the per-event factors since onScaleBegin; factors
            // 1.1 then 1.2 give 1.32. onScale passes only the incremental factor.
            inflationScale *= detector.getScaleFactor();
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            mListener.onScale(detector.getScaleFactor(), detector.getFocusX(),
                    detector.getFocusY());

            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Resetting here keeps each gesture's total independent of the previous pinch.
            inflationScale = 1f;
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            mShouldInflate = false; /* Scale over, so stop drawing full cache */

            // Receives the cumulative factor and the last focus seen in onScale.
            mListener.onReScale(inflationScale, focusX, focusY);
        }

        @Override
        public void setRenderDone() {
        };
    }

    private static class FroyoDetector extends CupcakeDetector {

        private android.view.ScaleGestureDetector mDetector;
        boolean mShouldInflate = false;

        public FroyoDetector(Context context) {
            super();
            mDetector = new android.view.ScaleGestureDetector(context,
                    new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {

                        @Override
                        public boolean onScale(android.view.ScaleGestureDetector detector) {
                            mShouldInflate = true; /*
                                                     * do this first for the case
                                                     * no scale
                                                     */
                            inflationScale *= detector.getScaleFactor();
                            focusX = detector.getFocusX();
                            focusY = detector.getFocusY();

                            mListener.onScale(detector.getScaleFactor(),
                                    detector.getFocusX(), detector.getFocusY());

                            return true;

                        }

                        @Override
                        public boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
                            inflationScale = 1f;
                            return true;

                        }

                        @Override
                        public void onScaleEnd(android.view.ScaleGestureDetector detector) {
                            mShouldInflate = false; /*
                                                     * Scale over, so stop
                                                     * drawing full cache
                                                     */

                            mListener.onReScale(inflationScale, focusX, focusY);

                        }

                    });
        }

        @Override
        public boolean shouldDrag() {
            // Unlike EclairDetector, this checks only isInProgress and not mShouldInflate.
            return !mDetector.isInProgress();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            mDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }

        @Override
        public boolean shouldInflate() {
            return mShouldInflate;
        }

        @Override
        public void setRenderDone() {
        };
    }

}
