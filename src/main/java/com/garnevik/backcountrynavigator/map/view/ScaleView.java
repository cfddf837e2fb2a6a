/*
 * SeekBar subclass that adds only a context-only constructor.
 */
package com.garnevik.backcountrynavigator.map.view;

import android.content.Context;
import android.widget.SeekBar;

public class ScaleView extends SeekBar {

    public ScaleView(Context context) {
        super(context);
    }

}
