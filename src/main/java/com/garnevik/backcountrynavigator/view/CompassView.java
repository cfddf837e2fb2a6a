/*
 * Android view that draws a compass dial, heading needle and text readouts, and observes a
 * Navigator for live data. update() copies heading, goto target, distance, accuracy and
 * declination from the Navigator, then calls invalidate(). onMeasure() fixes the dial center,
 * radius and text positions that onDraw() uses. onDraw() draws either a rotating-dial compass or a
 * marine bearing compass, depending on the CompassSnap setting, with day or night bitmaps chosen
 * by the night-mode setting. Dragging around the center turns the bearing, but while a goto target
 * exists onDraw replaces the bearing with the target's each frame.
 */
package com.garnevik.backcountrynavigator.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Navigator;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.settings.CompassRotation;

import java.text.NumberFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * CompassView
 */
public class CompassView extends View implements Observer {
	Paint mNPaint=new Paint();
	Paint mSPaint=new Paint();
	Paint decPaint=new Paint();
	Paint mTargetPaint=new Paint();
	Paint mActualPaint=new Paint();
	Paint mYPaint=new Paint();
	Path mPathNorth=new Path();
	Path mPathSouth=new Path();
	private Paint mRangePaint = new Paint();
	private Paint indPaint = new Paint();

	/**
	 * Day-mode bitmaps loaded once in initCompass; onDraw picks these or the night-mode fields
	 * below on every frame.
	 */
	BitmapDrawable mDial, mMarineDial;
	private BitmapDrawable mNeedle;

	private BitmapDrawable mIndicator;
	private int indicatorHeight = 0;
	private int indicatorWidth = 0;
	/**
	 * Needle half-width and half-height, worked out again from r on each drawCompass call.
	 */
	private int needleLeftRight = 0;
	private int needleTopBottom = 0;
	RectF rectForIndicators = new RectF();
	/**
	 * bearing is the set or target bearing in degrees, kept in [0,360) by touch dragging;
	 * needleBearing is the live heading from the Navigator.
	 */
	private float bearing = 42, needleBearing = 17;
	float targetBearing = 0;
	float targetMagBearing;
	float declination;
	int accuracy;
	boolean hasGoto=false;
	/**
	 * Center and text positions in view pixels, all set by onMeasure.
	 */
	int tx,ty,ax,ay,cx,cy,ex,ey,lx,ly;
	int r;
	float gotoDistance;
	private String gotoLabel;

	/** for dial rotation and snapping **/
	private float mPreviousY, mPreviousX;
	NumberFormat degreeFormat,oneFractionFormat;

	/**
	 * Degrees-to-mils factor: 360 × 17.78 is about 6400 mils for a full turn.
	 */
	static private final double DEGREE_MILS=17.78;
	private BitmapDrawable mDialNightMode;
	private BitmapDrawable mMarineDialNightMode;
	private BitmapDrawable mIndicatorNightMode;
	private BitmapDrawable mNeedleNightMode;
	
	/**
	 * Turns the bearing by how far the finger's angle around the dial center changed since the
	 * last event.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		float x = event.getX();

		if (event.getAction() == MotionEvent.ACTION_MOVE) {

			float yCenter = y - cy;
			float xCenter = x - cx;

			double rad = Math.atan2(yCenter, xCenter);
			double radPrev;
			float yPrev = mPreviousY - cy;
			float xPrev = mPreviousX - cx;
			radPrev = Math.atan2(yPrev, xPrev);
			double radj;

			// With snap on, the drag direction is flipped, so the bearing follows the turning
			// marine dial.
			if (BCNSettings.CompassSnap.get()) {
				radj = radPrev - rad;
			} else {
				radj = rad - radPrev;
			}
			// Example with snap off: the finger moves from angle 0 to 90° (clockwise on screen, y
			// down), so radj is 90 and bearing goes 42 → -48; the step below brings it to 312.
			bearing = (float) Math.IEEEremainder(bearing - Math.toDegrees(radj), 360);
			if (bearing < 0) {
				bearing += 360;
			}
			invalidate();
		}
		// Saved on every event, ACTION_DOWN included, so the first move is measured from the
		// touch-down point.
		mPreviousX = x;
		mPreviousY = y;
		return true;
	} 


	/**
	 * Each constructor loads paints and bitmaps via initCompass, then calls startSensor, which has
	 * an empty body.
	 */
	public CompassView(Context context) {
		super(context);
		initCompass();
		startSensor(context);
	}

	public CompassView(Context context, AttributeSet attrs ) {
		super(context, attrs);

		initCompass();
		startSensor(context);

	} 

	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initCompass();
		startSensor(context);
	}


	private void initCompass() {
		Resources r = getResources();
		// Using scaledDensity makes the size-30 text follow the user's font scale.
		float density = r.getDisplayMetrics().scaledDensity;

		mNPaint.setColor(r.getColor(R.color.compass_needle_north));
		mSPaint.setColor(r.getColor(R.color.compass_needle_south));
		mYPaint.setColor(r.getColor(R.color.compass_needle_caution));

		mTargetPaint.setColor(r.getColor(R.color.compass_target));
		mTargetPaint.setTextAlign(Paint.Align.LEFT);
		mTargetPaint.setTextSize(density*30);
		mTargetPaint.setTypeface(Typeface.MONOSPACE);

		mRangePaint.setColor(r.getColor(R.color.compass_target));
		mRangePaint.setTextAlign(Paint.Align.LEFT);
		mRangePaint.setTextSize(density*30);
		mRangePaint.setTypeface(Typeface.SANS_SERIF);

		mActualPaint.setColor(r.getColor(R.color.compass_actual));
		mActualPaint.setTextAlign(Paint.Align.RIGHT);
		mActualPaint.setTextSize(density*30);
		mActualPaint.setTypeface(Typeface.MONOSPACE);

		mNPaint.setAntiAlias(true);
		mNPaint.setStyle(Paint.Style.FILL); 

		mSPaint.setAntiAlias(true);
		mSPaint.setStyle(Paint.Style.FILL); 

		// The casts need these resources to be bitmap drawables.
		mDial=(BitmapDrawable) r.getDrawable(R.drawable.compassdial);

		mMarineDial=(BitmapDrawable) r.getDrawable(R.drawable.compassdial_marine);

		mNeedle=(BitmapDrawable) r.getDrawable(R.drawable.compass_needle);
		
		mIndicator=(BitmapDrawable) r.getDrawable(R.drawable.compass_indicator);

		decPaint.setColor(Color.BLUE);
		decPaint.setStyle(Paint.Style.FILL);
		decPaint.setAlpha(128);
		indPaint.setColor(Color.GREEN);
		indPaint.setStyle(Paint.Style.FILL);
		indPaint.setAlpha(128);

		// degreeFormat shows whole numbers, oneFractionFormat at most one decimal.
		degreeFormat=NumberFormat.getInstance();
		degreeFormat.setMaximumFractionDigits(0);
		oneFractionFormat=NumberFormat.getInstance();
		oneFractionFormat.setMaximumFractionDigits(1);
		
		// Start night mode configuration
		// Compass Dial
		mDialNightMode = (BitmapDrawable) r.getDrawable(R.drawable.compassdial_night);
		// Marine Dial
		mMarineDialNightMode = (BitmapDrawable) r.getDrawable(R.drawable.compassdial_marine_night);
		// Needle
		mNeedleNightMode = (BitmapDrawable) r.getDrawable(R.drawable.compass_needle_night);
		
		mIndicatorNightMode = (BitmapDrawable) r.getDrawable(R.drawable.compass_indicator_night);
	}

	/**
	 * onDraw
	 *
	 * @param   canvas   	Canvas
	 * @return      		void
	 */
	protected void onDraw(Canvas canvas) {
		String coord;
		String headingCoord;
		boolean determination;
		determination = BCNSettings.CompassSnap.get();
		// While a goto target exists, the bearing is reset each frame to the target's magnetic or
		// true value.
		if (hasGoto)
			if (BCNSettings.MagneticDegrees.get())
				bearing=targetMagBearing;
			else
				bearing = targetBearing;

		if(!BCNSettings.compassNightMode.get()) {
			canvas.drawColor(Color.WHITE);
		} else {
			canvas.drawColor(Color.BLACK);
		}

		long tb=Math.round(bearing);
		long hb=Math.round(needleBearing);
		
		int rotation = CompassRotation.getrotation(this);
		// Adds the screen rotation to the heading; for example 350 + 20 = 370 becomes 10.
		hb = hb + rotation;
		if(hb > 360)
			hb = hb - 360;
		
		coord = degreeFormat.format(tb) + "\u00B0";
		headingCoord = degreeFormat.format(hb) + "\u00B0";
		// In mils mode, a 90° heading shows about 1600 (90 × 17.78 = 1600.2, rounded).
		if (BCNSettings.showMilsBearing.get())
		{
			double bn = normalize(hb); 
			coord = degreeFormat.format(tb * DEGREE_MILS);
			headingCoord = degreeFormat.format(bn * DEGREE_MILS);
		}
		
		canvas.drawText(coord, tx,ty, mTargetPaint);
		canvas.drawText(headingCoord, ax,ay, mActualPaint);
		
		if (hasGoto)
		{
			coord = null;
			boolean metricDisplay=BCNSettings.MetricDisplay.get();
			if (!metricDisplay)
			{
				// Imperial units: above 400 m the distance shows in miles (1609 m → 1.0),
				// otherwise in feet (300 m → 984.3).
				if (gotoDistance > 400)
				{
					String mileWord=getContext().getResources().getString(R.string.mile);
					coord=oneFractionFormat.format(gotoDistance*0.0006213711922373f)+mileWord;
				}
				else
				{
					String feetWord=getContext().getResources().getString(R.string.feet);
					coord=oneFractionFormat.format(gotoDistance*3.28084f)+feetWord;
				}
			}
			else
			{
				// Metric units: above 1000 m it shows kilometres (2500 → 2.5), otherwise metres.
				if (gotoDistance > 1000)
				{
					String kWord=getContext().getResources().getString(R.string.k);
					coord=oneFractionFormat.format(gotoDistance*0.001f)+kWord;
				}
				else
				{
					String meterWord=getContext().getResources().getString(R.string.meter);
					coord=oneFractionFormat.format(gotoDistance)+meterWord;
				}
			}
			
			canvas.drawText(coord, lx, ly, mRangePaint);
			
			if(gotoLabel != null) {
				canvas.drawText(gotoLabel, ex, ey, mRangePaint);
			}
		}
		// Accuracy bars are drawn before the translate below, so they sit at the view's top-left
		// corner.
		drawAccuracy(canvas);
		// Bounds of the marine-mode strip, pointing up from the rim; with r = 240: top -240, sides
		// ±7, bottom -127.
		int indBase = r / 2;
		int indWidth = r / 24;
		int indLength = r / 32;
		rectForIndicators.top = -r;
		rectForIndicators.left = - indLength;
		rectForIndicators.right = indLength;
		rectForIndicators.bottom = -r + indBase - indLength;
		
		// From here on the origin is the dial center; the draw helpers restore to this saved state
		// between rotations.
		canvas.translate(cx, cy);

		canvas.save();
		if (determination==false) {
			drawCompass(canvas, determination, rotation);
		}
		else {
			drawBearingCompass(canvas,determination, rotation);
		}
	}
	
	private void drawCompass(Canvas canvas, boolean determination, int rotation) {
		// The dial turns by -bearing, so the set bearing sits at the top.
		canvas.rotate(-bearing);

		if(!BCNSettings.compassNightMode.get()) {
			mDial.setBounds(-r, -r, r, r);
			mDial.draw(canvas);
		} else {
			mDialNightMode.setBounds(-r, -r, r, r);
			mDialNightMode.draw(canvas);
		}

		canvas.restore(); 
		canvas.save();
		// The needle turns on its own, by heading plus screen rotation, from the unrotated center.
		canvas.rotate(-rotation - needleBearing);

        needleLeftRight = r / 8 / 2;
		needleTopBottom = r / 5 * 3;
		
		if (!BCNSettings.compassNightMode.get()) {
			mNeedle.setBounds(-needleLeftRight, -needleTopBottom, needleLeftRight, needleTopBottom);
			mNeedle.draw(canvas);
		} else {
			mNeedleNightMode.setBounds(-needleLeftRight, -needleTopBottom, needleLeftRight, needleTopBottom);
			mNeedleNightMode.draw(canvas);
		}

		canvas.restore();

		// directional indicator
        if (!BCNSettings.compassNightMode.get()) {
		// The indicator is drawn with no rotation, so it stays fixed at the top of the dial.
		mIndicator.setBounds(-indicatorWidth, -r, indicatorWidth, -r + indicatorHeight);
		mIndicator.draw(canvas);
        } else {
        	mIndicatorNightMode.setBounds(-indicatorWidth, -r, indicatorWidth, -r + indicatorHeight);
        	mIndicatorNightMode.draw(canvas);
        }
	}
	
	/**
	 * Marine mode: the dial turns with the heading, a blue strip marks the bearing on that dial,
	 * and a green strip stays fixed at the top.
	 */
	private void drawBearingCompass(Canvas canvas, boolean determination, int rotation) {
		// draw bearing compass


		canvas.rotate(-rotation - needleBearing);

		if(!BCNSettings.compassNightMode.get()) {
			mMarineDial.setBounds(-r, -r, r, r);
			mMarineDial.draw(canvas);
		} else {
			mMarineDialNightMode.setBounds(-r, -r, r, r);
			mMarineDialNightMode.draw(canvas);
		}


		// Rotating by bearing on top of the dial's rotation places the blue strip at the bearing
		// as read on the dial.
		canvas.rotate( bearing);
		canvas.drawRoundRect(rectForIndicators, 3, 3, decPaint);
		canvas.restore();
		canvas.save();
		// Drawn after the restore, so the green strip has no rotation and marks straight up.
		canvas.drawRoundRect(rectForIndicators, 3, 3, indPaint);
	}

	/**
	 * Accuracy 0 to 3 draws one to four bars, colored with the north, north, caution and south
	 * paints in turn; any other value draws nothing.
	 */
	void drawAccuracy(Canvas canvas)
	{
		switch (accuracy)
		{
		case 0:
			canvas.drawRect(0, 0, 25, 6, mNPaint);
			break;
		case 1:
			canvas.drawRect(0, 0, 25, 6, mNPaint);
			canvas.drawRect(0, 12, 25, 18, mNPaint);
			break;
		case 2:
			canvas.drawRect(0, 0, 25, 6, mYPaint);
			canvas.drawRect(0, 12, 25, 18, mYPaint);
			canvas.drawRect(0, 24, 25, 30, mYPaint);
			break;
		case 3:
			// Rect(left, top, right, bottom);
			
			
			canvas.drawRect(0, 0, 25, 6, mSPaint); 
			canvas.drawRect(0, 12, 25, 18, mSPaint);
			canvas.drawRect(0, 24, 25, 30, mSPaint);
			canvas.drawRect(0, 36, 25, 42, mSPaint);
			break;
		}
	}


	/**
	 * onMeasure
	 *
	 * @param   widthMeasureSpec   	int
	 * @param   heightMeasureSpec  	int
	 * @return      		void
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measure(widthMeasureSpec);
		int measuredHeight = measure(heightMeasureSpec);

		// The dial is a square with sides equal to the smaller dimension; for 480×800, d = 480,
		// center (240,240), r = 240.
		int d = Math.min(measuredWidth, measuredHeight);

		setMeasuredDimension(measuredWidth, measuredHeight);

		cx = cy = d/2;
		tx=0;
		// Target bearing text is left-aligned at (0,d); heading text is right-aligned at (d,d), so
		// it ends at the dial's right edge.
		ty=d;
		ax=d;
		ay=d;

		r = cx;
        indicatorWidth = this.r / 7;
        indicatorHeight = this.r / 4;
		
		// In landscape the range and label go to the right of the dial; in portrait they go below
		// it, e.g. ly = (800+480)/2 = 640.
		if ( measuredWidth > measuredHeight) {
			ex=d;
			ey=measuredHeight;
			lx=d;
			ly=cy;
		} else {
			ex=0;
			ey=measuredHeight;
			lx=0;
			ly=(measuredHeight+d)/2;
		}
	} 



	private int measure(int measureSpec) {
		int result = 0;

		// Decode the measurement specifications.
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Both EXACTLY and AT_MOST take the full offered size.
		if (specMode == MeasureSpec.UNSPECIFIED) {
			// Return a default size of 200 if no bounds are specified.
			result = 200;
		} else {
			// As you want to fill the available space
			// always return the full available bounds.
			result = specSize;
		}
		return result;
	}



	/**
	 * Get the compass bearing.
	 *
	 * @return     float    	compass bearing
	 */
	public float getBearing() {
		return bearing; 
	} 
	/**
	 * Set the compass bearing.

	 * @param   in   	float
	 * @return      		void
	 */	
	public void setBearing(float in) {
		bearing = in;
	} 

	/** 
	 * update
	 *
	 * @param   o   	Observable
	 * @param   arg  			Object
	 * @return      			void
	 */
	public void update(Observable o, Object arg) {

		// Only ANGLE notifications are handled, and the observable is taken to be a Navigator.
		if (arg.equals(Navigator.ANGLE))
		{
			Navigator nav=(Navigator)o;
			
			// The MagneticDegrees setting chooses between the magnetic and the true heading for
			// the needle.
			if (BCNSettings.MagneticDegrees.get())
				needleBearing = nav.getCompassBearing();
			else
				needleBearing = nav.getTrueBearing();
			// Goto fields update only while a target exists; otherwise only hasGoto is cleared.
			if (nav.hasGotoPos())
			{
				hasGoto=true;
				targetBearing = nav.getGotoBearing();
				targetMagBearing = nav.getGotoMagneticBearing();
				gotoDistance = nav.getGotoDistance();
				gotoLabel = nav.getGotoDestination();
			} else {
				hasGoto=false;
			}
			accuracy = nav.getAccuracy();
			declination = nav.getDeclination();
			// Asks for a redraw so onDraw shows the new values.
			invalidate();
		} 
	} 


	/**
	 *
	 * NOT IMPLEMENTED
	 *
	 * @param   context  	Context
	 * @return      		void
	 */
	private void startSensor(Context context) {
	}

	/**
	 * Maps any angle to [0,360): 370 → 10, -10 → 350.
	 */
	double normalize(double b) {
		b=Math.IEEEremainder(b, 360);
		if (b < 0) {
			b += 360;
		}
		return b;
	}

	/**
	 * Drops the bitmaps; onDraw uses them, so it must not run after dispose.
	 */
	public void dispose() {
		mDial = mIndicator = mMarineDial = mNeedle = null;
		mDialNightMode = mMarineDialNightMode = mIndicatorNightMode = mNeedleNightMode =  null;
	}
}
