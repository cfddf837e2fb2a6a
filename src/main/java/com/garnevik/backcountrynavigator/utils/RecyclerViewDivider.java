/*
 * Item decoration that reserves verticalSpaceHeight pixels under each row through getItemOffsets.
 * In onDraw it paints a divider drawable just under each attached child, spanning the list's width
 * minus its left and right padding.
 */
package com.garnevik.backcountrynavigator.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.library.R;

public class RecyclerViewDivider extends RecyclerView.ItemDecoration
{
    private final int verticalSpaceHeight;
    private Drawable mDrawDivider;

    public RecyclerViewDivider(Context context, int verticalSpaceHeight)
    {
        this.verticalSpaceHeight = verticalSpaceHeight;
        // Loaded once here. The drawable's intrinsic height sets the line's thickness, separately
        // from the reserved verticalSpaceHeight.
        mDrawDivider = ContextCompat.getDrawable(context, R.drawable.divider_item_rv);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        super.onDraw(c, parent, state);

        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Only children currently attached to the RecyclerView are visited, so rows scrolled off
        // screen get no divider drawn.
        for (int i = 0; i < childCount; i++)
        {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts below the child's bottom margin, inside the gap that getItemOffsets
            // reserves.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + mDrawDivider.getIntrinsicHeight();

            mDrawDivider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            mDrawDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Only the bottom offset is set. The other sides keep whatever values outRect arrived
        // with.
        outRect.bottom = verticalSpaceHeight;
    }
}
