/*
 * Shows the saved push notifications in a swipe-to-dismiss list and also handles a notification
 * opened from the launch intent. onCreate first reads an optional "id" extra, marks that
 * notification as read and, if a "url" extra is present, opens it. It then loads the saved list
 * from the notification manager into the adapter. Swiping a row deletes that notification by
 * position, and tapping a row marks it read and opens its URL. After each change the list is
 * reloaded from the manager and handed to the adapter, so the manager, not the adapter, holds the
 * current data.
 */
package com.garnevik.backcountrynavigator;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.customadapter.FireBPushMsgAdapter;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.firebase.FireBPushNoticationManager;
import com.garnevik.firebase.data.FireBPushNotificationData;
import com.hudomju.swipe.OnItemClickListener;
import com.hudomju.swipe.SwipeToDismissTouchListener;
import com.hudomju.swipe.SwipeableItemClickListener;
import com.hudomju.swipe.adapter.RecyclerViewAdapter;

import java.util.ArrayList;

import org.json.JSONException;

public class FireBPushMessagesList extends AppCompatActivity {

    private static final String LOG_TAG = FireBPushMessagesList.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private FireBPushMsgAdapter mAdapter;
    private FireBPushNoticationManager mPushMngr;
    private ArrayList<FireBPushNotificationData> mNotiList;
    private LinearLayoutManager mLayourMngr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout inflates with
        // the chosen theme.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fireb_push_message_layout);

        final Bundle bundleExtra = this.getIntent().getExtras();
        if (bundleExtra != null) {
            try {
                // The "url" extra is only opened when an "id" is also present. Both catches only
                // log, so a failure here never stops the list setup below.
                if (bundleExtra.containsKey("id")) {
                    String notiID = bundleExtra.getString("id");
                    FireBPushNoticationManager mngr = FireBPushNoticationManager.getInstance(this);
                    mngr.updateNotificationStatusById(notiID, true);
                    if (bundleExtra.containsKey("url")) {
                        this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(bundleExtra.getString("url"))));
                    }
                }
            } catch (JSONException jex) {
                Log.e(LOG_TAG, jex.getMessage());
            } catch (NullPointerException jex) {
                Log.e(LOG_TAG, jex.getMessage());
            }
        }

        mRecyclerView = ((RecyclerView) findViewById(R.id.rv_fireb_push_message));
        mLayourMngr = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayourMngr);
        // If loading the saved notifications throws, neither the adapter nor any listener is
        // attached and the list stays empty.
        try {
            mPushMngr = FireBPushNoticationManager.getInstance(getApplicationContext());
            mNotiList  = mPushMngr.getSavedNotification();
            mAdapter = new FireBPushMsgAdapter(this, mNotiList);
            mRecyclerView.setAdapter(mAdapter);



            // canDismiss always returns true, so every row can be swiped.
            final SwipeToDismissTouchListener<RecyclerViewAdapter> touchListener =
                    new SwipeToDismissTouchListener<>(
                            new RecyclerViewAdapter(mRecyclerView),
                            new SwipeToDismissTouchListener.DismissCallbacks<RecyclerViewAdapter>() {
                                @Override
                                public boolean canDismiss(int position) {
                                    return true;
                                }

                                @Override
                                public void onDismiss(RecyclerViewAdapter view, int position) {
                                    try {
                                        // The swipe position goes straight to the manager, so the
                                        // manager's saved order must match the adapter's row
                                        // order. The list is reloaded rather than edited locally
                                        // so both stay in step.
                                        mPushMngr.deleteNotification(position);
                                        mNotiList = mPushMngr.getSavedNotification();
                                        mAdapter.updateData(mNotiList);
                                        mAdapter.notifyDataSetChanged();
                                    } catch (JSONException jexp) {
                                        Log.e(LOG_TAG, jexp.getMessage());
                                    }
                                }
                            });
            // The touch listener and its scroll listener come from the same object, so they share
            // its pending-dismiss state.
            mRecyclerView.setOnTouchListener(touchListener);
            mRecyclerView.setOnScrollListener((RecyclerView.OnScrollListener) touchListener.makeScrollListener());
            mRecyclerView.addOnItemTouchListener(new FixSwipeableItemClickListener(this,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // tvDelete commits the pending swipe and tvRestore undoes it. A tap
                            // anywhere else on a row counts as opening that notification.
                            if (view.getId() == R.id.tvDelete) {
                                touchListener.processPendingDismisses();
                            } else if (view.getId() == R.id.tvRestore) {
                                touchListener.undoPendingDismiss();
                            } else {
                                try {
                                    // The row is marked read by position and the list is reloaded.
                                    // The URL is then read from the fresh list at the same
                                    // position, and an empty URL opens nothing.
                                    mPushMngr.updateNotificationStatus(position, true);
                                    mNotiList = mPushMngr.getSavedNotification();
                                    mAdapter.updateData(mNotiList);
                                    String url = mNotiList.get(position).getUrl();
                                    if (!url.isEmpty()) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own
                                        // task.
                                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(browserIntent);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                } catch (JSONException jexp) {
                                    Log.e(LOG_TAG, jexp.getMessage());
                                }
                            }
                        }
                    }));

        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    /**
     * Overrides onRequestDisallowInterceptTouchEvent with an empty body, so a child's request to
     * stop interception does not reach the base listener.
     */
    private static class FixSwipeableItemClickListener extends SwipeableItemClickListener {

        public FixSwipeableItemClickListener(Context context, OnItemClickListener clickListener) {
            super(context, clickListener);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // don't call super here
        }
    }
}
