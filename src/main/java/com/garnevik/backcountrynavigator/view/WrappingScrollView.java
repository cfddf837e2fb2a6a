/*
 * Scroll view whose height is capped by a pixel dimension read from resources in every
 * constructor. onMeasure clamps the parent's offered height to that cap and measures with AT_MOST,
 * so content shorter than the cap wraps.
 */
package com.garnevik.backcountrynavigator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;

import com.garnevik.backcountrynavigator.library.R;

/**
 * ScrollView that wraps its content, limited to a maximum height.
 */
public class WrappingScrollView extends ScrollView {
	public static int WITHOUT_MAX_HEIGHT_VALUE = -1;
	private static final String TAG = WrappingScrollView.class.getSimpleName();

	private int maxHeight = WITHOUT_MAX_HEIGHT_VALUE;

	public WrappingScrollView(Context context) {
		super(context);
		setMaxHeight(context);
	}

	public WrappingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxHeight(context);
	}

	public WrappingScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setMaxHeight(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int heightMeasure = MeasureSpec.getSize(heightMeasureSpec);

			// For example, with a 500 px cap, an offered 800 px becomes 500, while an offered 300
			// px stays 300.
			if (maxHeight != WITHOUT_MAX_HEIGHT_VALUE && heightMeasure > maxHeight) {
				heightMeasure = maxHeight;
			}

			heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMeasure, MeasureSpec.AT_MOST);
			// Layout params are null until the view has a parent. The resulting exception is
			// logged, and finally still measures the view.
			getLayoutParams().height = heightMeasure;
		} catch (Exception e) {
			Log.e(TAG, "onMesure Error forcing height " + e.getMessage());
		} finally {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}	

	/**
	 * All three constructors call this, so maxHeight always holds the resource size in whole
	 * pixels instead of -1.
	 */
	private void setMaxHeight(Context context) {
		maxHeight = context.getResources().getDimensionPixelSize(R.dimen.max_height_scrollview);
	}
}
