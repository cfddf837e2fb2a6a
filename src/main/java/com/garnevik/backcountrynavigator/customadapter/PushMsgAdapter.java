/*
 * Binds a list of push messages to rows of a layout the caller chooses. Each row shows the message
 * title and its date formatted by CommonFunction, in light gray once viewed and dark gray
 * otherwise. The list can be swapped with updateDs or trimmed with removeItem, and neither call
 * raises a change notification on the adapter.
 */
package com.garnevik.backcountrynavigator.customadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.backcountrynavigator.utils.PushMsg;

import java.util.List;

public class PushMsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context ctx;
	private int layoutResourceId;
	private List<PushMsg> mList;
	
	public PushMsgAdapter(Context context, int layoutResource, List<PushMsg> object) {
		ctx = context;
		mList = object;
		layoutResourceId = layoutResource;
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
		return  new MessageViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Positions past the end of the list are skipped, so binding against a list that has
		// shrunk does not throw.
		if (mList!=null && position>=mList.size())
			return;
		
		if (mList!=null) {
			MessageViewHolder msgHolder = (MessageViewHolder) holder;
			msgHolder.tvMessage.setText(mList.get(position).getTitle());
			msgHolder.tvDateTime.setText(CommonFunction.DateToStringMMDDYY(mList.get(position).getMessage_datetime()));

			// Each branch sets both colors because a recycled row may still carry the other
			// state's colors.
			if (mList.get(position).isViewed()) {
				msgHolder.tvMessage.setTextColor(ctx.getResources().getColor(R.color.light_gray));
				msgHolder.tvDateTime.setTextColor(ctx.getResources().getColor(R.color.light_gray));
			}else {
				msgHolder.tvMessage.setTextColor(ctx.getResources().getColor(R.color.dark_gray));
				msgHolder.tvDateTime.setTextColor(ctx.getResources().getColor(R.color.dark_gray));
			}
		}
	}
	
	public void removeItem(int position) {
		// Positions outside the list are ignored.
		if (mList!=null&& (mList.size()>position))
			mList.remove(position);
	}
	
	public void updateDs(List<PushMsg> ds) {
		// The adapter keeps a reference to the given list and does not copy it, so later changes
		// the caller makes to that list show up at the next bind.
		mList = ds;
	}
	
	public static class MessageViewHolder extends  RecyclerView.ViewHolder{
		public TextView tvMessage;
		public TextView tvDateTime;
		
		public MessageViewHolder(View itemView) {
			super(itemView);
			tvMessage =itemView.findViewById(R.id.tv1);
			tvDateTime = (TextView) itemView.findViewById(R.id.tv2);
		}		
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
