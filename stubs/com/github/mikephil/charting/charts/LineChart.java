/*
 * Paints the chart only: it overrides no touch handling, so the dragging, pinch zooming and tap
 * highlighting that MPAndroidChart's LineChart enables by default do nothing here.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Replacement for MPAndroidChart's LineChart (not served), written from the project's callers: a
 * view that draws the lines of its LineData scaled into its area, with y axis labels on the left
 * (and right, unless turned off), x axis labels at the bottom or top, a legend of the line labels
 * and the description in the lower right corner. Without data it writes "No chart data
 * available."
 */
public class LineChart extends View {
    /**
     * Both axes always get five evenly spaced labels from the data's minimum to its maximum;
     * MPAndroidChart's axes instead choose rounded label values, aiming at six labels by default.
     */
    private static final int TICKS = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisRight = new YAxis();
    private Description description = new Description();
    private LineData data;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat format = new DecimalFormat("#.#");
    private final float density;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeWidth(density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10 * density);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        float textHeight = textPaint.getTextSize();
        float margin = 4 * density;

        float[] range = range();
        if (range == null) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", width / 2, height / 2, textPaint);
            return;
        }
        float minX = range[0], maxX = range[1], minY = range[2], maxY = range[3];

        // plot area: room for the labels drawn around it (every y tick label; half the last x label,
        // centered on the right edge), legend and description below
        float labelWidth = 0;
        for (int i = 0; i < TICKS; i++)
            labelWidth = Math.max(labelWidth, textPaint.measureText(format.format(minY + i / (float) (TICKS - 1) * (maxY - minY))));
        float lastXHalf = textPaint.measureText(format.format(minX + (maxX - minX))) / 2;
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        RectF plot = new RectF(labelWidth + 2 * margin,
                margin + (xBottom ? textHeight / 2 : textHeight + margin),
                width - margin - Math.max(axisRight.isDrawLabelsEnabled() ? labelWidth + margin : 0, lastXHalf),
                height - 2 * textHeight - 3 * margin - (xBottom ? textHeight + margin : 0));
        if (plot.width() <= 0 || plot.height() <= 0)
            return;

        // axes and labels
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, axisPaint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, axisPaint);
        for (int i = 0; i < TICKS; i++) {
            float f = i / (float) (TICKS - 1);
            float y = plot.bottom - f * plot.height();
            String yLabel = format.format(minY + f * (maxY - minY));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(yLabel, plot.left - margin, y + textHeight / 3, textPaint);
            if (axisRight.isDrawLabelsEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(yLabel, plot.right + margin, y + textHeight / 3, textPaint);
            }
            float x = plot.left + f * plot.width();
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(format.format(minX + f * (maxX - minX)), x,
                    xBottom ? plot.bottom + margin + textHeight : plot.top - margin, textPaint);
        }

        // the lines
        float legendX = plot.left;
        float legendY = height - margin - textHeight / 4;
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            Path line = new Path();
            float[] xs = new float[entries.size()], ys = new float[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                xs[i] = plot.left + (entries.get(i).getX() - minX) / (maxX - minX) * plot.width();
                ys[i] = plot.bottom - (entries.get(i).getY() - minY) / (maxY - minY) * plot.height();
                if (i == 0)
                    line.moveTo(xs[i], ys[i]);
                else
                    line.lineTo(xs[i], ys[i]);
            }
            if (entries.size() > 0 && set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(xs[xs.length - 1], plot.bottom);
                fill.lineTo(xs[0], plot.bottom);
                fill.close();
                fillPaint.setColor(set.getFillColor());
                fillPaint.setAlpha(85);
                canvas.drawPath(fill, fillPaint);
            }
            linePaint.setColor(set.getColor());
            canvas.drawPath(line, linePaint);
            for (int i = 0; i < entries.size(); i++) {
                if (set.isDrawCirclesEnabled()) {
                    fillPaint.setColor(set.getColor());
                    canvas.drawCircle(xs[i], ys[i], 4 * density, fillPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        fillPaint.setColor(Color.WHITE);
                        canvas.drawCircle(xs[i], ys[i], 2 * density, fillPaint);
                    }
                }
                if (data.isDrawValuesEnabled()) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(format.format(entries.get(i).getY()), xs[i], ys[i] - margin, textPaint);
                }
            }
            // legend entry: colour square and label
            fillPaint.setColor(set.getColor());
            canvas.drawRect(legendX, legendY - textHeight * 0.8f, legendX + textHeight * 0.8f, legendY, fillPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, legendX + textHeight, legendY, textPaint);
            legendX += textHeight * 2 + textPaint.measureText(label);
        }

        if (description != null && description.getText() != null) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), width - margin, height - 2 * margin - textHeight, textPaint);
        }
    }

    /**
     * @return min x, max x, min y, max y of all entries (a flat range widened by one), null when
     * there is no entry
     */
    private float[] range() {
        if (data == null)
            return null;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        boolean any = false;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                any = true;
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (!any)
            return null;
        if (maxX == minX) {
            minX -= 1;
            maxX += 1;
        }
        if (maxY == minY) {
            minY -= 1;
            maxY += 1;
        }
        // The y range ends exactly at the lowest and highest entries, whereas MPAndroidChart's y
        // axes by default add 10 % space above and below.
        return new float[]{minX, maxX, minY, maxY};
    }
}
