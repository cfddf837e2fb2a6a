/*
 * Draws two gauges side by side from the stored pitch and roll. The roll circle at one third of
 * the width holds a filled half-disc that tilts by the roll angle. The pitch circle at two thirds
 * holds a filled segment that widens or narrows with pitch. setPitch and setRoll only store
 * values; onDraw reads them and prints the rounded numbers under each circle.
 */
package com.garnevik.backcountrynavigator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PitchRollView extends View {

	private Paint markerPaint;
	private Paint textPaint;
	private float pitch = (float) 0.0;
	private float roll = (float) 0.0;

	public PitchRollView(Context context){
		super(context);
		init();
	}

	public PitchRollView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public PitchRollView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}

	protected void init(){
		setFocusable(true);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.LTGRAY);

		markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markerPaint.setColor(Color.LTGRAY);
	}


	public float getPitch() {
		return pitch;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public float getRoll() {
		return roll;
	}

	public void setRoll(float roll) {
		this.roll = roll;
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);

		int twidth = (int)textPaint.measureText("yY");
		int width = getMeasuredWidth();
		int py = getMeasuredHeight()/2;

		// A radius of a tenth of the width keeps the circles apart: the centers are width/3 apart
		// while the two radii total width/5.
		int radius = getMeasuredWidth()/10;

		// Value baseline sits one text height below the circles.
		float textPositionY=py+radius+twidth;

		int pitchCenterX = width * 2 / 3;

		RectF rect = new RectF(pitchCenterX - radius, py - radius, pitchCenterX + radius, py + radius);


		markerPaint.setStyle(Paint.Style.STROKE);
		canvas.drawOval(rect, markerPaint);
		markerPaint.setStyle(Paint.Style.FILL);
		// Arc angles run clockwise from 3 o'clock, so start 0 and sweep 180 fill the lower half;
		// pitch 20 starts at -10 and sweeps 200, raising both edges by 10 degrees, and pitch -180
		// fills nothing.
		canvas.drawArc(rect, (float) (0.0 - pitch/2), (float) (180.0 + pitch), false, markerPaint);
		markerPaint.setStyle(Paint.Style.STROKE);

		int rollCenterX = width/3;

		// Example: width 600 gives pitchCenterX 400 and radius 60, so this is 220 and pitchX =
		// 200 - 60 + 220 = 360.
		int xCenterValue = (pitchCenterX - radius) - ((pitchCenterX + radius) - (pitchCenterX - radius));
		float pitchX = rollCenterX - radius + xCenterValue;

		// This y simplifies to py - radius - 4, just above the circle.
		canvas.drawText("Pitch", pitchX, textPositionY - (py+radius-(py-radius)+twidth + 4), textPaint);
		canvas.drawText(String.valueOf(Math.round(pitch)),pitchX,textPositionY,textPaint);

		RectF rect2 = new RectF(rollCenterX - radius, py - radius, rollCenterX + radius, py + radius);
		markerPaint.setStyle(Paint.Style.STROKE);
		canvas.drawOval(rect2, markerPaint);
		markerPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(String.valueOf(Math.round(roll)),rollCenterX - radius ,textPositionY,textPaint);

		canvas.drawText("Roll", rollCenterX - radius + 6, textPositionY - (py+radius-(py-radius)+twidth + 4) ,textPaint);

		canvas.save();
		// Rotating about the roll circle's center tilts the flat edge of the lower half-disc by
		// the roll angle.
		canvas.rotate(roll, rollCenterX, py);
		canvas.drawArc(rect2, (float)  0.0, (float)  180.0, false, markerPaint);
		canvas.restore();

	}

}
