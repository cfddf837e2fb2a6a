package com.garnevik.backcountrynavigator.map.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.GMTileResolver;
import com.garnevik.backcountrynavigator.tile.TileResolver;
import com.garnevik.backcountrynavigator.view.PointPopup;
import com.garnevik.backcountrynavigator.view.VersionedScaleGestureDetector;
import com.garnevik.backcountrynavigator.view.ZoomBar;

import java.util.List;

/**
 * The map: shows the layers MapRenderer draws around the center at the zoom level. Dragging moves
 * the center, pinching or the scale slider changes the level, a tap is a click, a long press shows
 * the point's position in a PointPopup. While measuring, a tap also adds a point to the line drawn.
 * Areas (a download's) are outlined over it.
 */
public class BCNMapView extends View implements VersionedScaleGestureDetector.OnGestureListener {
    MapRenderer mRenderer;
    Position mCenter;
    int mLevel;
    ZoomBar mZoomBar;
    SeekBar mScaleView;
    PointPopup mPopup;
    PointPopup.PointPopupListener mPopupListener;
    GestureDetector mGestures;
    VersionedScaleGestureDetector mPinch;
    /** The points being measured, drawn as a line; a tap adds one. Null when not measuring. */
    List<Position> mMeasured;
    /** Areas shown over the map (a download's): minlat, minlon, maxlat, maxlon each */
    double[] mAreas;
    /** The measured line and the areas' outlines */
    final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * MapRenderer signals here (WHATRENDERSIGNAL) whenever more of the map has been drawn.
     */
    final Handler mRenderHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    public BCNMapView(Context context) {
        super(context);
        init(context);
    }

    public BCNMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(4);
        mLinePaint.setColor(Color.RED);
        mRenderer = MapRenderer.getInstance(mRenderHandler, context);
        mPinch = VersionedScaleGestureDetector.newInstance(context, this);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mPinch.shouldDrag())
                    setCenter(getResolver().shift(mCenter, (int) distanceX, (int) distanceY, mLevel));
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mMeasured != null)
                    mMeasured.add(getPosition(e.getX(), e.getY()));
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!BCNSettings.LongClickMap.get())
                    return;
                if (mPopup == null)
                    mPopup = new PointPopup(getContext());
                mPopup.setPointPopupListener(mPopupListener);
                mPopup.showNew(BCNMapView.this, (int) e.getX(), (int) e.getY(), getPosition(e.getX(), e.getY()));
            }
        });
    }

    /** Told when the long press popup is pressed. */
    public void setPointPopupListener(PointPopup.PointPopupListener listener) {
        mPopupListener = listener;
    }

    /** Starts (a list of points, the first one given) or ends (null) measuring. */
    public void setMeasured(List<Position> measured) {
        mMeasured = measured;
        invalidate();
    }

    public void setAreas(double[] areas) {
        mAreas = areas;
        invalidate();
    }

    public MapRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * The bar shows the source's zoom range and the level; the slider sets the level.
     */
    public void setZoomControls(ZoomBar zoomBar, SeekBar scaleView) {
        mZoomBar = zoomBar;
        mScaleView = scaleView;
        mScaleView.setMax(20);
        mScaleView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    setZoom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    TileResolver getResolver() {
        TileSource source = mRenderer.tileSource;
        if (source != null && source.getTileResolver() != null)
            return source.getTileResolver();
        return new GMTileResolver();
    }

    public Position getCenter() {
        return mCenter;
    }

    public int getZoom() {
        return mLevel;
    }

    public void setCenter(Position center) {
        mCenter = center;
        refresh();
    }

    /**
     * The level is kept inside the zoom range of the map source.
     */
    public void setZoom(int level) {
        int min = mRenderer.getminlevel();
        int max = mRenderer.getMServer() != null ? mRenderer.getMServer().getMaxZoom() : 20;
        mLevel = Math.max(min, Math.min(max, level));
        if (mZoomBar != null) {
            mZoomBar.setMinZoom(min);
            mZoomBar.setMaxZoom(max);
            mZoomBar.setCurrentZoom(mLevel);
        }
        if (mScaleView != null)
            mScaleView.setProgress(mLevel);
        refresh();
    }

    /**
     * Renders the map again, e.g. after the trip changed.
     */
    public void refresh() {
        if (mCenter != null)
            mRenderer.requestRendering(mCenter, mRenderer.getW(), mRenderer.getH(), mLevel);
        invalidate();
    }

    /**
     * The position under a point of the view; beside the world, where the map repeats, its
     * longitude is taken back into -180..180.
     */
    public Position getPosition(float x, float y) {
        Position p = getResolver().shift(mCenter, (int) (x - getWidth() / 2f), (int) (y - getHeight() / 2f), mLevel);
        p.lon = ((p.lon + 180) % 360 + 360) % 360 - 180;
        return p;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mPinch.onTouchEvent(event);
        return mGestures.onTouchEvent(event);
    }

    @Override
    public void onScale(float factor, float focusX, float focusY) {
    }

    /**
     * Each doubling of the pinch is one level.
     */
    @Override
    public void onReScale(float factor, float focusX, float focusY) {
        setZoom(mLevel + Math.round((float) (Math.log(factor) / Math.log(2))));
    }

    /**
     * The rendered square (its center at the rendered position) is drawn so that the current
     * center is in the middle of the view, scaled while a new level is still being rendered.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Position renderedAt = mRenderer.getRenderedAt();
        if (renderedAt == null || mCenter == null)
            return;
        int renderedLevel = mRenderer.getRenderedLevel();
        TileResolver resolver = getResolver();
        float scale = (float) Math.pow(2, mLevel - renderedLevel);
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(scale, scale);
        canvas.translate(resolver.pixelDistanceX(mCenter, renderedAt, renderedLevel) - mRenderer.getW() / 2f,
                resolver.pixelDistanceY(mCenter, renderedAt, renderedLevel) - mRenderer.getH() / 2f);
        Bitmap base = mRenderer.getBaseMapBitmap();
        if (base != null) {
            try {
                canvas.drawBitmap(base, 0, 0, null);
            } finally {
                mRenderer.releaseBasemapBitmap();
            }
        }
        Bitmap overlay = mRenderer.getForegroundBitmap();
        if (overlay != null) {
            try {
                canvas.drawBitmap(overlay, 0, 0, null);
            } finally {
                mRenderer.releaseForegroundBitmap();
            }
        }
        canvas.restore();
        for (int i = 0; mAreas != null && i + 3 < mAreas.length; i += 4) {
            Position nw = new Position(mAreas[i + 1], mAreas[i + 2]), se = new Position(mAreas[i + 3], mAreas[i]);
            canvas.drawRect(getWidth() / 2f + resolver.pixelDistanceX(mCenter, nw, mLevel), getHeight() / 2f + resolver.pixelDistanceY(mCenter, nw, mLevel),
                    getWidth() / 2f + resolver.pixelDistanceX(mCenter, se, mLevel), getHeight() / 2f + resolver.pixelDistanceY(mCenter, se, mLevel), mLinePaint);
        }
        // the line being measured, over the map
        if (mMeasured != null) {
            Path line = new Path();
            for (int i = 0; i < mMeasured.size(); i++) {
                float x = getWidth() / 2f + resolver.pixelDistanceX(mCenter, mMeasured.get(i), mLevel);
                float y = getHeight() / 2f + resolver.pixelDistanceY(mCenter, mMeasured.get(i), mLevel);
                if (i == 0)
                    line.moveTo(x, y);
                else
                    line.lineTo(x, y);
            }
            canvas.drawPath(line, mLinePaint);
        }
    }
}
