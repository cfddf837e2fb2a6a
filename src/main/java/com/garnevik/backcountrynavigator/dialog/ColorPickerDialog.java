package com.garnevik.backcountrynavigator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Picks an opaque colour from a palette of swatches: twelve hues in a bright and a dark shade and
 * a row of greys. The colour passed in is shown in a bar on top. Tapping a swatch reports its
 * colour to the listener and closes the dialog; Back closes it without a change.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private static final int COLUMNS = 6;

    private final OnColorChangedListener mListener;
    private final int mInitialColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
    }

    /**
     * The palette, row by row: hues 0..330 in steps of 30 at full brightness, the same hues at 60%
     * brightness, then black to white.
     */
    static int[] palette() {
        int[] colors = new int[COLUMNS * 5];
        int i = 0;
        for (float value : new float[]{1f, 0.6f}) {
            for (int hue = 0; hue < 360; hue += 30) {
                colors[i++] = Color.HSVToColor(new float[]{hue, 1f, value});
            }
        }
        for (int grey = 0; grey < COLUMNS; grey++) {
            int v = grey * 255 / (COLUMNS - 1);
            colors[i++] = Color.rgb(v, v, v);
        }
        return java.util.Arrays.copyOf(colors, i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        int margin = size / 10;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin, margin, margin, margin);

        View current = new View(context);
        current.setBackgroundColor(mInitialColor);
        LinearLayout.LayoutParams currentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, size / 2);
        currentParams.setMargins(margin, margin, margin, margin * 2);
        root.addView(current, currentParams);

        LinearLayout row = null;
        int[] colors = palette();
        for (int i = 0; i < colors.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                root.addView(row);
            }
            final int color = colors[i];
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setTag(color);
            swatch.setClickable(true);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.colorChanged(color);
                    }
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
        setContentView(root);
    }
}
