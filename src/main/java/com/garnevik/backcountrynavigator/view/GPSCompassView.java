/*
 * Draws a GPS sky plot on a square compass face. It shows dashed rings for 30°, 45° and 60°
 * elevation, a 24-step tick ruler with cardinal letters and degree labels that turns against the
 * stored bearing, and one colored dot per satellite. Each dot is placed by elevation and azimuth
 * and colored by signal-to-noise ratio. Callers push data through setBearing and setArrSatellite,
 * which only store it, and the next onDraw reads both fields. onMeasure makes the view square, and
 * onDraw sizes everything from the measured dimensions.
 */
package com.garnevik.backcountrynavigator.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.garnevik.backcountrynavigator.library.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GPS mode, Compass
 */

public class GPSCompassView extends View {
    /**
     * Heading in degrees; onDraw turns the dial by its negative about the center, so the direction
     * being faced ends up at the top (bearing 90 moves north to the left and east to the top).
     */
    private float bearing;

    /**
     * Only stores the value; it appears the next time the view draws.
     */
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getBearing() {
        return bearing;
    }
    public ArrayList<HashMap<String, Float>> getArrSatellite() {
        return arrSatellite;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show on the next draw; a null list
     * draws no satellites.
     */
    public void setArrSatellite(ArrayList<HashMap<String, Float>> arrSatellite) {
        this.arrSatellite = arrSatellite;
    }

    private Paint markerPaint;
    private Paint textPaint;
    private Paint textPaintRed;
    private Paint textPaintBlue;




    private Paint circlePaint;
    private Paint dottedCirclePaint;
    private Paint greenPaint;
    private Paint yellowPaint;
    private Paint lightYellowPaint;
    private Paint orangePaint;
    private Paint redPaint;
    private Paint whiteCirclePaint;
    private Paint centerCirclePaint;


    /**
     * Width of "yY" at the default text size, used as the line height for every text offset in
     * onDraw.
     */
    private int textHeight;

    private String northString;
    private String eastString;
    private String westString;
    private String southString;

    /**
     * Each map holds "elevation", "snr", "azimuth" and "prn" as floats; a key that onDraw reads
     * must be present, because unboxing a missing value throws NullPointerException.
     */
    private ArrayList<HashMap<String, Float>> arrSatellite = new ArrayList();

    public GPSCompassView(Context context){
        super(context);
        init();
    }

    public GPSCompassView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public GPSCompassView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds every paint once so onDraw allocates none; the five filled colors from green to red
     * code signal strength, and the cardinal letters come from string resources.
     */
    protected void init(){
        setFocusable(true);
        Resources r = this.getResources();

        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStrokeWidth(1);
        greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        lightYellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightYellowPaint.setColor(Color.rgb(219,251,7));
        lightYellowPaint.setStrokeWidth(1);
        lightYellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStrokeWidth(1);
        yellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        orangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        orangePaint.setColor(Color.rgb(238,118,0));
        orangePaint.setStrokeWidth(1);
        orangePaint.setStyle(Paint.Style.FILL_AND_STROKE);


        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(Color.RED);
        redPaint.setStrokeWidth(1);
        redPaint.setStyle(Paint.Style.FILL_AND_STROKE);


        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.LTGRAY);
        circlePaint.setStrokeWidth(2);
        circlePaint.setStyle(Paint.Style.STROKE);


        dottedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dottedCirclePaint.setColor(Color.LTGRAY);
        dottedCirclePaint.setStrokeWidth(2);
        dottedCirclePaint.setStyle(Paint.Style.STROKE);

        // Dash intervals of 2 on and 2 off at phase 0 give the elevation rings their dotted
        // stroke.
        PathEffect dashPath = new DashPathEffect(new float[]{2, 2}, (float)0);
        dottedCirclePaint.setPathEffect(dashPath);

        whiteCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteCirclePaint.setColor(Color.WHITE);
        whiteCirclePaint.setStrokeWidth(1);
        whiteCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        centerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerCirclePaint.setColor(Color.BLACK);
        centerCirclePaint.setStrokeWidth(1);
        centerCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        northString = r.getString(R.string.cardinal_north);
        eastString = r.getString(R.string.cardinal_east);
        southString = r.getString(R.string.cardinal_south);
        westString = r.getString(R.string.cardinal_west);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.DKGRAY);

        textPaintRed = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaintRed.setColor(Color.RED);
        textPaintRed.setTextSize(30);

        textPaintBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaintBlue.setColor(Color.BLUE);
        textPaintBlue.setTextSize(20);

        textHeight = (int)textPaint.measureText("yY");
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(Color.BLACK);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int measuredWidth = measure(widthMeasureSpec);
        int measuredHeight = measure(heightMeasureSpec);

        // Squares the view and trims 40 pixels; for example a 400 by 600 area gives a 360 by 360
        // view.
        int d = Math.min(measuredWidth-40, measuredHeight-40);

        setMeasuredDimension(d, d);
    }

    private int measure(int measureSpec){
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // With no limit from the parent a size of 200 is used, which onMeasure then trims to 160.
        if (specMode == MeasureSpec.UNSPECIFIED){
            result = 200;
        } else{
            result = specSize;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        int px = getMeasuredWidth()/2;
        int py = getMeasuredHeight()/2;
        // Five pixels of margin keep the outer circle's stroke inside the view.
        int radius = Math.min(px, py)-5;


        canvas.drawCircle((float)px, (float)py, (float)3, centerCirclePaint);
        // A satellite at elevation e sits (90 - e) / 90 of the way out, so the ring at 2/3 radius
        // is 30°, 1/2 is 45° and 1/3 is 60°; since py equals radius + 5 in the square view, each
        // label's y of textHeight + 5 + a fraction of radius lands just inside its ring's top.
        // radius/3*2 divides first, so radius 175 gives 116.
        String a = "" + 30 + '\u00B0';
        canvas.drawText(a, (float)px - 8, (float)textHeight+5+ radius/3, textPaint);
        canvas.drawCircle((float) px, (float) py, (float) (radius/3*2), dottedCirclePaint);
        a = ""+ 45 + '\u00B0';
        canvas.drawText(a, (float)px - 8, (float)textHeight+5+ radius/2, textPaint);
        canvas.drawCircle((float) px, (float) py, (float)(radius/2), dottedCirclePaint);
        a = ""+ 60 + '\u00B0';
        canvas.drawText(a, (float)px - 8, (float)textHeight+5+ radius/3*2, textPaint);
        canvas.drawCircle((float) px, (float) py, (float)(radius/3), dottedCirclePaint);


        canvas.drawCircle((float) px, (float) py, (float) radius, circlePaint);

        // Saved here and restored after the satellites, so the ruler and dots turn with the
        // bearing while the white marker drawn afterwards stays fixed at the top.
        canvas.save();

        canvas.rotate(-bearing, (float)px, (float)py);

        int textWidth = (int)textPaint.measureText("W");
        int cardinalX = px-textWidth/2;
        // Baseline one text line below the top of the outer circle, centered on a "W"-wide glyph.
        int cardinalY = py-radius+textHeight;

        // main line compass
        canvas.drawLine(0, (float) py, px * 2, (float) py, markerPaint);
        // main vertical line
        canvas.drawLine((float) px, 0, (float) px, py * 2, markerPaint);
        // draw ruler
        for(int i=0; i < 24; i++){
            // Each of the 24 passes draws a 10-pixel tick at the top of the circle and then
            // rotates 15° clockwise, so after the loop the canvas has turned a full 360° and is
            // back at the bearing rotation for the satellites.
            canvas.drawLine((float) px, py-radius, (float) px, py-radius+10, markerPaint);

            canvas.save();
            // Nested save so the one-line text offset is undone before the 15° step.
            canvas.translate(0, textHeight);


            // Steps 0, 6, 12 and 18 (0°, 90°, 180°, 270°) get a cardinal letter; step 0 draws
            // north in red 7 pixels further left, and the blue draw below is skipped only when the
            // north text equals "N".
            if(i % 6 == 0){
                String dirText = "";
                switch(i){
                    case 0:
                        dirText = northString;
                        canvas.drawText(dirText, cardinalX-7, cardinalY, textPaintRed);
                        break;
                    case 6:
                        dirText = eastString;
                        break;
                    case 12:
                        dirText = southString;
                        break;
                    case 18:
                        dirText = westString;
                        break;
                }
                if (!dirText.equals("N"))
                canvas.drawText(dirText, cardinalX, cardinalY, textPaintBlue);
            }else if(i % 3 == 0){
                // The remaining multiples of 3 are steps 3, 9, 15 and 21, labelled 45, 135, 225
                // and 315.
                String dirText = ""+ (i*15);
                int arrowX = (int)((float)px - textPaint.measureText(dirText) / 2);
                int arrowY = py-radius+textHeight;
                // At 45 and 315 a line runs from the top edge down the rotated vertical past the
                // center, drawing a diagonal guide.
                if ((i*15) == 315 || (i*15) == 45 ){
                    canvas.drawLine((float) px, 0, (float) px, radius * 2 - 10, markerPaint);
                }
                canvas.drawText(dirText, arrowX, arrowY, textPaint);
            }
            canvas.restore();
            canvas.rotate(15, (float)px, (float)py);
        }


        if (arrSatellite!=null && arrSatellite.size() > 0){
            for (int i=0; i < arrSatellite.size(); i++){
                HashMap<String, Float> satelliteHashMap = arrSatellite.get(i);

                // Elevation 90 gives 0 percent and 0 gives 100; for example 30° gives 66.7
                // percent, and with py 180 yEl is 120 - 10 = 110, so the dot at py - yEl - 8 sits
                // 118 pixels above center.
                float percent = (90 - (float) satelliteHashMap.get("elevation")) * 100 / 90;
                // Truncated toward zero, so an SNR of 10.9 counts as 10 and falls in the red band.
                int snr = (int) (float) satelliteHashMap.get("snr");

                int yEl = (int)(percent/100 * py)-10;

                    // A positive azimuth is reached by stepping round one degree at a time; zero
                    // or below goes to a fixed spot at the top instead.
                    if ((float) satelliteHashMap.get("azimuth") > 0){
                        for (int j=1; j <= 360; j++){
                            // Exact float comparison, so only whole-degree azimuths from 1 to 360
                            // match, and any other positive value draws nothing.
                            if ((float)j == (float) satelliteHashMap.get("azimuth" ) ) {

                                // Bands are up to 10 red, up to 20 orange, up to 30 yellow and up
                                // to 40 light yellow; above 40, and also 0 or below, is green, so
                                // 25 is yellow.
                                if (snr > 0 && snr <= 10){
                                    canvas.drawCircle((float)px+5,(float) py-yEl-8, (float)3, redPaint);
                                } else if (snr > 10 && snr <= 20) {
                                    canvas.drawCircle((float)px+5,(float) py-yEl-8, (float)3, orangePaint);
                                } else if (snr > 20 && snr <= 30) {
                                    canvas.drawCircle((float)px+5,(float) py-yEl-8, (float)3, yellowPaint);
                                } else if (snr > 30 && snr <= 40) {
                                    canvas.drawCircle((float)px+5,(float) py-yEl-8, (float)3, lightYellowPaint);
                                } else {
                                    canvas.drawCircle((float)px+5,(float) py-yEl-8, (float)3, greenPaint);

                                }
                                // Saves at the dot's angle so the label can be drawn one degree
                                // further on and that extra step undone by restore.
                                canvas.save();

                            }
                           // Each iteration nets one degree (on a match the first step is undone
                           // by restore and repeated), so 360 iterations bring the canvas back to
                           // its starting angle for the next satellite.
                           canvas.rotate( (float)1, (float)px, (float)py);
                            if ((float)j == (float) satelliteHashMap.get("azimuth" ) ) {

                                canvas.drawText("" + (int)(float)satelliteHashMap.get("prn"), px - 2, py - yEl + 5, textPaint);
                                canvas.restore();
                                canvas.rotate( (float)1, (float)px, (float)py);
                            }
                        }

                    } else {
                        // Fixed spot near the top, still under the bearing rotation, labelled with
                        // the SNR rather than the PRN.
                        if (snr > 0 && snr <= 10){
                                    canvas.drawCircle((float)px,(float) 8, (float)3, redPaint);
                        } else if (snr > 10 && snr <= 20) {
                            canvas.drawCircle((float)px,(float) 8, (float)3, orangePaint);
                        } else if (snr > 20 && snr <= 30) {
                            canvas.drawCircle((float)px,(float) 8, (float)3, yellowPaint);
                        } else if (snr > 30 && snr <= 40) {
                            canvas.drawCircle((float)px,(float) 8, (float)3, lightYellowPaint);
                        } else {
                            canvas.drawCircle((float)px,(float) 8, (float)3, greenPaint);

                        }

                        canvas.drawText("" + (int)(float)satelliteHashMap.get("snr"), px, textWidth+10, textPaint);
                    }
                canvas.save();
                canvas.restore();

            }
        }

        canvas.restore();

        // White dot at the top of the unrotated canvas, marking the current heading against the
        // turning dial.
        canvas.drawCircle((float)px, (float)5, (float)3, whiteCirclePaint);

    }

}
