/*
 * Draws a horizontal strip of twenty rounded boxes, one per zoom level, and lets the user change
 * the current zoom by touch. Touches pass through a GestureDetector to the gesture callbacks.
 * These map an x position to a level and call setCurrentZoom, which clamps to the min..max range,
 * tells the registered listener and triggers a redraw. onDraw picks each box's paint from where
 * its level sits relative to minZoom, currentZoom and maxZoom. It also stores the box width that
 * the touch mapping later divides by.
 */
package com.garnevik.backcountrynavigator.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.garnevik.backcountrynavigator.library.R;

public class ZoomBar extends View implements GestureDetector.OnGestureListener {

	/**
	 * Fixed number of boxes drawn, whatever the min and max zoom range is.
	 */
	static final int ZOOMS = 20;
	Paint mBelowRangePaint = new Paint();
	Paint mCurrentZoomPaint = new Paint();
	Paint mBelowZoomPaint = new Paint();
	Paint mAboveZoomPaint = new Paint();
	Paint mAboveRangePaint = new Paint();
	GestureDetector mDetector;
	ZoomChangeListener mZoomChangeListener = null;
	int minZoom=9;
	int maxZoom=15;
	int currentZoom=12;
	/**
	 * Set by each onDraw from the current width; indexOf uses the value from the most recent draw.
	 */
	int boxWidth;
	final float cornerRadius=2.0F;
	

    public int getMinZoom() {
        return minZoom;
    }

    interface ZoomChangeListener {
        public void onZoomChange(int zoom);
    }
	
	public ZoomBar(Context context) {
		super(context);
		init();
	}

	public ZoomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ZoomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	void init() {
		Resources res=getResources();
		mBelowRangePaint.setColor(res.getColor(R.color.zoom_unavailable));
		mAboveRangePaint.setColor(res.getColor(R.color.zoom_unavailable));
		mAboveZoomPaint.setColor(res.getColor(R.color.zoom_available));
		// Levels above the current zoom that are still reachable are drawn as outlines only, while
		// filled paints mark unavailable levels and levels up to the current one.
		mAboveZoomPaint.setStyle(Paint.Style.STROKE);
		mAboveZoomPaint.setStrokeWidth(3);
		mCurrentZoomPaint.setColor(res.getColor(R.color.zoom_boxed));
		mCurrentZoomPaint.setStyle(Paint.Style.STROKE);
		mCurrentZoomPaint.setStrokeWidth(3);

		
		mBelowZoomPaint.setColor(res.getColor(R.color.zoom_filled));
		// The view itself receives the detector's callbacks.
		mDetector = new GestureDetector(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// For ACTION_DOWN the detector returns onDown's result, and returning true keeps the rest
		// of the gesture coming to this view.
		return mDetector.onTouchEvent(ev);
	}

	public void setZoomChangeListener(ZoomChangeListener zcl) {
		mZoomChangeListener = zcl;
	}

	public void setMinZoom(int z) {
		if (minZoom != z) {
			minZoom = z;
			this.invalidate();
		}
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(int z) {
		if (maxZoom != z) {
			maxZoom = z;
			this.invalidate();
		}
	}

	public int getCurrentZoom() {
		return currentZoom;
	}

	/**
	 * Clamps first, so a value outside minZoom..maxZoom settles on the nearest bound. The listener
	 * and redraw run only when the clamped value differs; asking for 18 with max 15 while current
	 * is already 15 does nothing.
	 */
	public void setCurrentZoom(int z) {
		if (z > maxZoom)
			z = maxZoom;
		if (z < minZoom)
			z = minZoom;
		if (currentZoom != z) {
			currentZoom = z;
			if (mZoomChangeListener != null)
				mZoomChangeListener.onZoomChange(currentZoom);
			this.invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Get the width measurement
		int widthMeasure = measureWidth(widthMeasureSpec);

		// Get the height measurement
		int heightMeasure = measureHeight(heightMeasureSpec);

		// MUST call this to store the measurements
		setMeasuredDimension(widthMeasure, heightMeasure);

	}

	private int measureWidth(int measureSpec) {
		// Decode the measurement specifications; the full available size is used.
		int specSize = MeasureSpec.getSize(measureSpec);
		// The spec size is used whatever the spec mode, so the bar takes all the space the parent
		// offers.
		return specSize;
	}

	private int measureHeight(int measureSpec) {
		// Decode the measurement specifications; the full available size is used.
		int specSize = MeasureSpec.getSize(measureSpec);
		return specSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);
		int w, h;
		w=getWidth();
		h=getHeight();
		// Integer division leaves the remainder blank at the right edge; a width of 410 gives
		// 20-pixel boxes and 10 unused pixels.
		boxWidth=w/ZOOMS;
		RectF r=new RectF();
		r.top=0;
		r.bottom=h;
		for (int z=1; z<=ZOOMS;z++) {
			// Insets 2 pixels on each side to leave a gap; with 20-pixel boxes, level 3 spans 42
			// to 58.
			r.left=(z-1)*boxWidth+2;
			r.right=z*boxWidth-2;
			RectF r2 = new RectF(r);
			if (z<minZoom)
				canvas.drawRoundRect(r2, cornerRadius, cornerRadius, mBelowRangePaint);
			// The current level passes both this test and the next one, so it is filled and then
			// outlined.
			if (z>=minZoom && z<=currentZoom)
				canvas.drawRoundRect(r2, cornerRadius, cornerRadius, mBelowZoomPaint);
			if (z==currentZoom)
				canvas.drawRoundRect(r2, cornerRadius, cornerRadius, mCurrentZoomPaint);
			if (z>currentZoom && z<=maxZoom)
				canvas.drawRoundRect(r2, cornerRadius, cornerRadius, mAboveZoomPaint);
			if (z>maxZoom)
				canvas.drawRoundRect(r2, cornerRadius, cornerRadius, mAboveRangePaint);
			
		}
	}

	// Zoom level z is drawn in the box starting at (z-1)*boxWidth
	private int indexOf(float x) {
		// Truncation picks the cell: with boxWidth 20, x=45 gives 2+1, level 3. The inset gaps
		// count toward the cell that contains them.
		return (int)(x/boxWidth) + 1;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true lets the detector go on to report taps and long presses.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// A long press jumps straight to the pressed level, still clamped by setCurrentZoom.
		int i=indexOf(e.getX());
		setCurrentZoom(i);
		
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap moves only one level toward the tapped box; with current 12, a tap on box 15 gives
		// 13. A tap on the current box changes nothing.
		int i=indexOf(e.getX());
		if (i<currentZoom)
			setCurrentZoom(currentZoom-1);
				else
			if (i>currentZoom)
				setCurrentZoom(currentZoom+1);
		return true;
	}
}
