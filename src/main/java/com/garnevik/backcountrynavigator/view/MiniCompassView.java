/*
 * Draws a small compass dial that turns against the device heading, with a blue marker toward a
 * goto target when one is set and a fixed green marker at the top. It observes a Navigator: update
 * copies the true bearing, goto state and bearing, accuracy and declination into fields and
 * invalidates, and onDraw renders from those fields. The center and radius used by onDraw are set
 * in onMeasure.
 */
package com.garnevik.backcountrynavigator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Navigator;
import com.garnevik.backcountrynavigator.settings.CompassRotation;

import java.util.Observable;
import java.util.Observer;

/**
 * MiniCompass shows true north
 * and goto target
 */
public class MiniCompassView extends View implements Observer{

	Paint decPaint = new Paint();
	private Paint indPaint = new Paint();
	private float bearing=42;
	private float needleBearing = 17;
	float gotoDistance;
	int radius;
	int cx,cy,tx,ty,ax,ay,lx,ly,ex,ey;
	/**
	 * Dial artwork, stretched to a square of twice the radius centered on the translated origin.
	 */
	BitmapDrawable mMarineDial;
	boolean hasGoto=false;
	float targetBearing = 0;
	float targetMagBearing;
	private RectF rectDec;
	private RectF rectInd;

	float declination;
	int accuracy;

	public MiniCompassView(Context context) {
		super(context);	
		initCompass();
		startSensor(context);
	}

	
	public MiniCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCompass();
		startSensor(context);
	}

	public MiniCompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCompass();
		startSensor(context);
	}
		
	private void initCompass() {
		mMarineDial = (BitmapDrawable) getResources().getDrawable(R.drawable.small_compass);

		decPaint.setColor(Color.BLUE);
		decPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		decPaint.setAlpha(128);
		rectDec = new RectF();
		
		indPaint.setColor(Color.GREEN);
		indPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		indPaint.setAlpha(128);
		rectInd = new RectF();
		
	}

	
	@Override
	protected void onDraw(Canvas canvas){
		double b2,a2;
		
		b2 = Math.round(needleBearing);
		int mCompassRotation = CompassRotation.getrotation(this);
		a2 = (b2+ mCompassRotation);
		boolean straddle = a2>360;
		
		
		int mid=(radius/2);
		// Example: radius 100 gives mid 50 and arrowLength 3, so each marker is 6 pixels wide and
		// runs from y -100 to -53, from the rim about half way to the center.
		int arrowLength=radius/32;
		
		//Background
		canvas.translate(cx, cy);
		canvas.save();
		// Turns the dial by the negative of the heading plus the screen rotation, so it moves
		// opposite to the device.
		canvas.rotate(-mCompassRotation-needleBearing); //desired rotation in degrees
        mMarineDial.setBounds(-radius, -radius, radius, radius);
        mMarineDial.draw(canvas);
        
        
		if(hasGoto){
			// Added on top of the dial rotation, so the blue marker keeps the target's bearing
			// relative to the dial as it turns.
			canvas.rotate(targetBearing);
			rectDec.set(-arrowLength,-radius , arrowLength,-radius+mid-arrowLength);
			canvas.drawRoundRect(rectDec, 3, 3, decPaint);
		}
        canvas.restore();
        
		// After restore only the translation remains, so the green marker is fixed at the top and
		// shows where the device points.
		rectInd.set(-arrowLength,-radius , arrowLength,-radius+mid-arrowLength );
		canvas.drawRoundRect(rectInd, 3, 3, indPaint);

        
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int measuredWidthDP = measure(widthMeasureSpec);
		int measuredHeightDP = measure(heightMeasureSpec);

		int measuredWidthPX= measuredWidthDP ;
		int measuredHeightPX = measuredHeightDP ;
		
		// The circle may be up to twice the view height, so in a wide, short view its lower part
		// falls outside; 300 by 100 gives circleHeight 200, radius 100 and center (100, 100).
		int circleHeight=Math.min(measuredWidthPX,measuredHeightPX*2);
		
		setMeasuredDimension(measuredWidthDP,measuredHeightDP);
	
		
		cx=circleHeight/2;
		cy=circleHeight/2;
		
		tx=0;
		ty=circleHeight;
		
		ax=circleHeight;
		ay=circleHeight;
		
		radius=circleHeight/2;
		
		if(measuredWidthPX>measuredHeightPX){
			ex=circleHeight;
			ey=measuredHeightPX;
			lx=circleHeight;
			ly=circleHeight/2;
		}else{
			ex=0;
			ey=measuredHeightPX;
			lx=0;
			ly=(measuredHeightPX+circleHeight)/2;
		}
	}

	private int measure(int measureSpec){
		int result = 0;
		
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		// With no limit from the parent the size defaults to 200.
		if (specMode == MeasureSpec.UNSPECIFIED){
			result = 200;
		} else if(specMode==MeasureSpec.EXACTLY||specMode==MeasureSpec.AT_MOST)	{
			result=specSize;
		}
		
		return result;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float newBearing) {
		this.bearing = newBearing;
	}



	@Override
	public void update(Observable observable, Object data) {
		// Only Navigator.ANGLE notifications are handled; data must not be null and the observable
		// must be a Navigator.
		if(data.equals(Navigator.ANGLE)){
			Navigator nav=(Navigator)observable;
			needleBearing=nav.getTrueBearing();
			if(nav.hasGotoPos()){
				hasGoto=true;
				targetBearing=nav.getGotoBearing();
			}else
				hasGoto=false;
			
			accuracy=nav.getAccuracy();
			this.declination=nav.getDeclination();

				
			invalidate();
		}
	}

	private void startSensor(Context context) {

	}



}
