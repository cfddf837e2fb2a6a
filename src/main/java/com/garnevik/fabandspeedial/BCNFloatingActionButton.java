package com.garnevik.fabandspeedial;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.garnevik.backcountrynavigator.library.R;

/**
 * Custom View to represent a Floating Action Button.
 *
 */
public class BCNFloatingActionButton extends AppCompatImageButton {



    /** Represents the size of the Mini FAB or the normal FAB */
    private boolean isFabMini = true; // by default the FAB is mini only

    /**
     * Instantiates a new Mini Fab.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public BCNFloatingActionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Instantiates a new Mini Fab.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyleAttr the def style attr
     */
    public BCNFloatingActionButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    /**
     * Instantiates a new Mini Fab.
     *
     * @param context the context
     * @param isFabMini is the FAB mini (true) or normal FAB (false)
     */
    public BCNFloatingActionButton(final Context context, final boolean isFabMini) {
        super(context);
        this.isFabMini = isFabMini;

        init(context, null);
    }

    /**
     * Inits the Mini Fab.
     *
     * @param context the context
     * @param attrs the attrs
     */
    private void init(final Context context, final AttributeSet attrs) {
        if (attrs != null) { // if attribute is not null, then override the FAB size with the attribute value
            final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BCNFloatingActionButton, 0, 0);
            try {
                isFabMini = typedArray.getBoolean(R.styleable.BCNFloatingActionButton_BCNFabMini, false);
            } finally {
                typedArray.recycle();
            }
        }

        setBackgroundResource(R.drawable.bcn_fab_custom_background);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final int fabSizeNormal = getResources().getDimensionPixelSize(R.dimen.fab_size_normal);
        final int fabSizeMini = getResources().getDimensionPixelSize(R.dimen.fab_size_mini);

        if (isFabMini) {
            getLayoutParams().height = fabSizeMini;
            getLayoutParams().width = fabSizeMini;
        } else {
            getLayoutParams().height = fabSizeNormal;
            getLayoutParams().width = fabSizeNormal;
        }

        requestLayout();
    }
}
