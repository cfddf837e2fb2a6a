/*
 * Uses a SeekBar as a zoom selector on a fixed 0..20 scale, keeping progress within
 * minZoom..maxZoom and showing maxZoom as the secondary progress. It registers itself as the
 * SeekBar's change listener. Every event is clamped, recorded as currentZoom and then passed on to
 * the listener that callers set.
 */
package com.garnevik.backcountrynavigator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ZoomView extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	
	SeekBar.OnSeekBarChangeListener listener = null;
	int minZoom=9;
	int maxZoom=15;
	int currentZoom=12;
	
	@Override
	public void setOnSeekBarChangeListener(
			android.widget.SeekBar.OnSeekBarChangeListener listener) {
		

		// Stores the caller's listener instead of registering it, because the SeekBar's own
		// listener slot holds this view; the callbacks below forward to it.
		this.listener = listener;
	}

	public ZoomView(Context context) {
		super(context);
		init();
	}

	public ZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	void init() {
		setMax(20);
		setSecondaryProgress(maxZoom);
		setProgress(currentZoom);
		super.setOnSeekBarChangeListener(this);
	}

	
	@Override
	public synchronized void setProgress(int progress) {
		// With the default range, 18 is clamped to 15; the super call is skipped when the value is
		// unchanged.
		if (progress>maxZoom)
			progress=maxZoom;
		if (progress<minZoom)
			progress=minZoom;
		if (progress!=this.getProgress())
			super.setProgress(progress);
	}

	public int getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(int minZoom) {
		this.minZoom = minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
		setSecondaryProgress(maxZoom);
		// Reapplies the current progress so it is clamped to the new maximum.
		setProgress(getProgress());
	}

	public int getCurrentZoom() {
		return currentZoom;
	}

	public void setCurrentZoom(int zoom) {
		setProgress(zoom);
		// Reads back the clamped progress, so asking for 20 with max 15 records 15.
		this.currentZoom = getProgress();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Drags past the range are pushed back to the nearest bound, and the forwarded listener
		// receives the clamped value.
		if (progress>maxZoom) {
			seekBar.setProgress(maxZoom);
			progress=maxZoom;
		}
		else if (progress<minZoom) {
			seekBar.setProgress(minZoom);
			progress=minZoom;
		}
		currentZoom=progress;
		if (listener!=null)
			listener.onProgressChanged(seekBar, progress, fromUser);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (listener!=null)
			listener.onStartTrackingTouch(seekBar);

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (listener!=null)
			listener.onStopTrackingTouch(seekBar);

	}
}
