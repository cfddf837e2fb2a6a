/*
 * Stand-in for the hudomju swipe-to-dismiss library (com.hudomju.swipe, not served), written from
 * its callers (FireBPushMessagesList): the RecyclerView that SwipeToDismissTouchListener works on.
 */
package com.hudomju.swipe.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewAdapter {
    private final RecyclerView mRecyclerView;

    public RecyclerViewAdapter(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public int getWidth() {
        return mRecyclerView.getWidth();
    }

    /** The row under (x, y) in the RecyclerView's coordinates, or null. */
    public View getChildUnder(float x, float y) {
        return mRecyclerView.findChildViewUnder(x, y);
    }

    public int getChildPosition(View child) {
        return mRecyclerView.getChildAdapterPosition(child);
    }

    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        if (mRecyclerView.getParent() != null) {
            mRecyclerView.getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
