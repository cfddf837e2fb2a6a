/*
 * Shows APRSData entries in a RecyclerView, one row per entry with callsign, formatted coordinates
 * and timestamp, and reports row taps through APRSLogListener. The adapter keeps the caller's list
 * by reference, so the caller must send RecyclerView change notifications after editing it. One
 * EditCoordinate instance turns every row's position into text.
 */
package com.garnevik.aprsandgotenna;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.view.EditCoordinate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class APRSLogAdapter extends RecyclerView.Adapter<APRSLogAdapter.APRSLogViewHolder> {

    /**
     * Gets the tapped item and the adapter position it had when it was bound.
     */
    public interface APRSLogListener
    {
        void onItemClickListener(APRSData item, int position);
    }

    static class APRSLogViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout relContainer;
        TextView tvCallSign, tvLatLon, tvDate;

        public APRSLogViewHolder(@NonNull View itemView) {
            super(itemView);
            relContainer = itemView.findViewById(R.id.rel_item_aprs_container);
            tvCallSign = itemView.findViewById(R.id.tv_item_aprs_callsign);
            tvLatLon = itemView.findViewById(R.id.tv_item_aprs_latlon);
            tvDate = itemView.findViewById(R.id.tv_item_aprs_date);
        }
    }


    private Context mContext;
    private ArrayList<APRSData> mList;
    private SimpleDateFormat mSdf;
    private APRSLogListener mListener;
    /**
     * Shared by all rows: each bind sets its position and then reads the text, so the two calls
     * must stay in that order.
     */
    private EditCoordinate edCoordinate;

    public APRSLogAdapter(Context context, ArrayList<APRSData> list, APRSLogListener listener)
    {
        mContext = context;
        mList = list;
        mListener = listener;
        // Month-day-year with a 24-hour clock, in the device's default locale.
        mSdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.getDefault());
        edCoordinate = new EditCoordinate(context);
    }

    @NonNull
    @Override
    public APRSLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_aprs_item_layout, parent, false);
        return new APRSLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull APRSLogViewHolder holder, int position) {
        final int pos = position;
        final APRSData data = mList.get(position);
        // Position takes longitude first, then latitude.
        Position apprsPosition = new Position(data.getLongitude(),data.getLatitude());
        edCoordinate.setPosition(apprsPosition);

        holder.tvCallSign.setText(data.getCallSign());
        holder.tvDate.setText(mSdf.format(new Date(data.getTime())));
        holder.tvLatLon.setText(String.valueOf(edCoordinate.getText()));
        holder.relContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; taps then do nothing.
                if (mListener != null)
                {
                    mListener.onItemClickListener(data, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
