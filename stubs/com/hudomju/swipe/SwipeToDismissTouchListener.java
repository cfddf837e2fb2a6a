/*
 * Stand-in for the hudomju swipe-to-dismiss library (com.hudomju.swipe, not served), written from
 * its callers (FireBPushMessagesList). A row dragged sideways by more than half the list's width
 * is dismissed. A row laid out as a ViewGroup with two children (the content, then a hidden undo
 * view) first waits: its content moves out and the undo view shows until processPendingDismisses
 * (or a touch on another row) calls onDismiss, or undoPendingDismiss puts it back. Any other row
 * is dismissed at once.
 */
package com.hudomju.swipe;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.hudomju.swipe.adapter.RecyclerViewAdapter;

/**
 * Follows one gesture at a time through onTouch in the down fields, and keeps at most one waiting
 * row in the pending fields; a swipe begins only after a mostly horizontal drag beyond the system
 * touch slop. Views jump straight to their end positions here, where the library slides them with
 * an animation.
 */
public class SwipeToDismissTouchListener<SomeCollectionView extends RecyclerViewAdapter> implements View.OnTouchListener {

    public interface DismissCallbacks<SomeCollectionView> {
        boolean canDismiss(int position);

        void onDismiss(SomeCollectionView recyclerView, int position);
    }

    private final SomeCollectionView mRecyclerView;
    private final DismissCallbacks<SomeCollectionView> mCallbacks;
    private int mSlop = -1;
    private boolean mPaused;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private View mDownView;
    private int mDownPosition = RecyclerView.NO_POSITION;

    private View mPendingView;
    private int mPendingPosition = RecyclerView.NO_POSITION;

    public SwipeToDismissTouchListener(SomeCollectionView recyclerView, DismissCallbacks<SomeCollectionView> callbacks) {
        mRecyclerView = recyclerView;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mSlop < 0) {
            mSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mPaused) {
                    return false;
                }
                mDownView = mRecyclerView.getChildUnder(event.getX(), event.getY());
                if (mPendingView != null && mDownView != mPendingView) {
                    processPendingDismisses();
                    mDownView = mRecyclerView.getChildUnder(event.getX(), event.getY());
                }
                if (mDownView == mPendingView) {
                    mDownView = null;
                }
                if (mDownView != null) {
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mDownPosition = mRecyclerView.getChildPosition(mDownView);
                    if (mDownPosition == RecyclerView.NO_POSITION || !mCallbacks.canDismiss(mDownPosition)) {
                        mDownView = null;
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDownView == null || mPaused) {
                    return false;
                }
                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX)) {
                    mSwiping = true;
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping) {
                    content(mDownView).setTranslationX(deltaX);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (mDownView == null) {
                    return false;
                }
                boolean swiped = mSwiping;
                // Only the distance is checked here, so a quick short fling snaps back, while the
                // library also dismisses on a fling fast enough.
                if (mSwiping && Math.abs(event.getX() - mDownX) > mRecyclerView.getWidth() / 2) {
                    dismiss(mDownView, mDownPosition, event.getX() > mDownX);
                } else if (mSwiping) {
                    content(mDownView).setTranslationX(0);
                }
                reset();
                return swiped;
            case MotionEvent.ACTION_CANCEL:
                if (mDownView != null) {
                    content(mDownView).setTranslationX(0);
                }
                reset();
                return false;
            default:
                return false;
        }
    }

    private void reset() {
        mDownView = null;
        mDownPosition = RecyclerView.NO_POSITION;
        mSwiping = false;
        mRecyclerView.requestDisallowInterceptTouchEvent(false);
    }

    private void dismiss(View row, int position, boolean toRight) {
        View undo = undo(row);
        if (undo == null) {
            content(row).setTranslationX(0);
            mCallbacks.onDismiss(mRecyclerView, position);
            return;
        }
        View content = content(row);
        content.setTranslationX(toRight ? row.getWidth() : -row.getWidth());
        content.setVisibility(View.INVISIBLE);
        undo.setVisibility(View.VISIBLE);
        mPendingView = row;
        mPendingPosition = position;
    }

    /** Calls onDismiss for the row waiting after its swipe, if any. */
    public void processPendingDismisses() {
        if (mPendingView == null) {
            return;
        }
        int position = mPendingPosition;
        restore();
        mCallbacks.onDismiss(mRecyclerView, position);
    }

    /** Puts the row waiting after its swipe back, without dismissing it. */
    public void undoPendingDismiss() {
        if (mPendingView != null) {
            restore();
        }
    }

    private void restore() {
        View content = content(mPendingView);
        content.setTranslationX(0);
        content.setVisibility(View.VISIBLE);
        undo(mPendingView).setVisibility(View.GONE);
        mPendingView = null;
        mPendingPosition = RecyclerView.NO_POSITION;
    }

    /** Pauses swiping while the list is dragged. Returns a RecyclerView.OnScrollListener. */
    public Object makeScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                mPaused = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }
        };
    }

    private static View content(View row) {
        return undo(row) != null ? ((ViewGroup) row).getChildAt(0) : row;
    }

    private static View undo(View row) {
        return row instanceof ViewGroup && ((ViewGroup) row).getChildCount() >= 2 ? ((ViewGroup) row).getChildAt(1) : null;
    }
}
