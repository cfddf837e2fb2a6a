/*
 * Stand-in for the hudomju swipe-to-dismiss library (com.hudomju.swipe, not served), written from
 * its callers (FireBPushMessagesList): the listener a tapped row (or the tapped view in it) is
 * reported to.
 */
package com.hudomju.swipe;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
