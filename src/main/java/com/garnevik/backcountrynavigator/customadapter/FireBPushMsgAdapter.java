/*
 * Binds push-notification records to RecyclerView rows that show the title and a date formatted by
 * CommonFunction. Unviewed entries are drawn in bold. Viewed ones use the default typeface at a
 * fixed small size. updateData only swaps the list reference; the adapter raises no change
 * notification itself.
 */
package com.garnevik.backcountrynavigator.customadapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.firebase.data.FireBPushNotificationData;

import java.util.Date;
import java.util.List;

public class FireBPushMsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Size in scaled pixels (sp), applied to both text fields of a viewed message.
     */
    private static final float textSizeSmall = 16.0f;
    private List<FireBPushNotificationData> mList;
    private Context ctx;

    public FireBPushMsgAdapter(Context c, List<FireBPushNotificationData> listMap) {
        ctx = c;
        mList = listMap;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_push_msg_item, parent, false);

        MessageViewHolder viewHolder = new MessageViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position past the end binds nothing rather than throwing: with 3 items, position 3 is
        // skipped.
        if ((mList != null) && (position >= mList.size()))
            return;
        // getDate() is passed to the Date constructor, so it is read as milliseconds since the
        // epoch.
        if (mList != null) {
            ((MessageViewHolder)holder).tvMessage.setText(mList.get(position).getTitle());
            ((MessageViewHolder)holder).tvDateTime.setText(CommonFunction.DateToStringMMDDYY(new Date(mList.get(position).getDate())));

            // The viewed branch sets both typeface and size. The unviewed branch sets only bold
            // and keeps whatever size the view already has.
            if(mList.get(position).isViewed()) {
                ((MessageViewHolder)holder).tvMessage.setTypeface(Typeface.DEFAULT);
                ((MessageViewHolder)holder).tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSmall);
                ((MessageViewHolder)holder).tvDateTime.setTypeface(Typeface.DEFAULT);
                ((MessageViewHolder)holder).tvDateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSmall);
            } else {
                ((MessageViewHolder)holder).tvMessage.setTypeface(Typeface.DEFAULT_BOLD);
                ((MessageViewHolder)holder).tvDateTime.setTypeface(Typeface.DEFAULT_BOLD);
            }

        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Only the reference changes here, so redrawing the rows depends on the caller.
     */
    public void updateData(List<FireBPushNotificationData> listMap) {
        mList = listMap;
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder{
        public TextView tvMessage;
        public TextView tvDateTime;

        public MessageViewHolder(View v) {
            super(v);
            // tv1 receives the title and tv2 the date, matching the order used in
            // onBindViewHolder.
            tvMessage = (TextView) v.findViewById(R.id.tv1);
            tvDateTime = (TextView) v.findViewById(R.id.tv2);
        }
    }
}
