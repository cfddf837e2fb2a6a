/*
 * Binds a list of Tracks to list rows built from the track_list_row layout. Each row shows a
 * title, a detail line and a property label. getView reuses recycled rows through a ViewHolder
 * kept in the view's tag. It fills the title, then a distance in miles or kilometres chosen by the
 * MetricDisplay setting followed by a shortened description, then the capitalised track property.
 */
package com.garnevik.specimen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.specimen.gpsies.Tracks;

import java.text.NumberFormat;
import java.util.List;

public class TripListAdapter extends BaseAdapter {

    Context context;
    List<Tracks> mTrackList;
    /**
     * Descriptions longer than this many characters are cut to this length and get "..." appended.
     */
    private final int NUM_OF_CHARS_IN_TRIP_DESCRIPTION = 100;

    public TripListAdapter(Context context, List<Tracks> trackList) {
        super();
        this.context = context;
        mTrackList = trackList;
    }

    @Override
    public int getCount() {
        return mTrackList.size();
    }

    @Override
    public Tracks getItem(int position) {
        return mTrackList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the list index, so ids change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no recycled row, so a row is inflated and its three
        // TextViews are looked up once. Recycled rows skip the findViewById calls by reading the
        // holder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // inflate the custom layout by resource id
            convertView = inflater.inflate(R.layout.track_list_row, parent, false);

            holder = new ViewHolder();
            holder.tvTripTitle = (TextView) convertView.findViewById(R.id.tripTitleTV); // trip title
            holder.tvTripDetail = (TextView) convertView.findViewById(R.id.tripDetailsTV); // trip details
            holder.tvTripProperty = (TextView) convertView.findViewById(R.id.tripPropertyTV);

            // The tag stores the holder so the else branch can cast it back when this view is
            // recycled.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (mTrackList != null && mTrackList.size() > 0) {
            Tracks tracks = getItem(position);

            // set trip title
            String tripTitle = tracks.getTitle();
            // A title equal to the empty string (compared ignoring case) is shown as "Not
            // Specified".
            if (tripTitle.equalsIgnoreCase("")) {
                tripTitle = "Not Specified";
            }
            holder.tvTripTitle.setText(tripTitle);

            // set trip details
            String tripDescription;
            // The unit label is set together with the distance in whichever branch runs.
            String tripMeasure;
            if (tracks.getDescription() == null) {
                tripDescription = "NA";
            } else {
                tripDescription = tracks.getDescription();
            }

            // The format allows at most two fraction digits and no grouping separators. For
            // example, 12500 m in metric gives "12.5" and a row reads "12.5 km" followed by the
            // description on the next line.
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setGroupingUsed(false);

            // For example, a 150-character description becomes its first 100 characters plus
            // "...", 103 characters in all.
            if (tripDescription.length() > NUM_OF_CHARS_IN_TRIP_DESCRIPTION) {
                tripDescription = tripDescription.substring(0, NUM_OF_CHARS_IN_TRIP_DESCRIPTION) + "...";
            }

            String tripDistance;
            // Track length is in metres. The miles branch multiplies by metres-per-mile, so 10000
            // m × 0.000621371192 = 6.21371192, which is shown as "6.21 mi".
            if (!BCNSettings.MetricDisplay.get()) {
                // in miles
                tripDistance = numberFormat.format(tracks.getTrackLength() * 0.000621371192);
                tripMeasure = "mi";
            } else {
                // in KM : tracks.getTrackLength() will give in metres
                tripDistance = numberFormat.format(tracks.getTrackLength() / 1000.);
                tripMeasure = "km";
            }

            String tripDetailsText =
                    tripDistance + " " + tripMeasure + "\n" +
                            tripDescription;

            holder.tvTripDetail.setText(tripDetailsText);

            // set trip property
            String tripProperty = tracks.getTrackProperty();
            // The first character is upper-cased and the rest is kept as it is, so "public"
            // becomes "Public". The null case clears the text so a recycled row does not keep the
            // previous track's property.
            if (tripProperty != null) {
                tripProperty = tripProperty.substring(0, 1).toUpperCase() + tripProperty.substring(1);
                holder.tvTripProperty.setText(tripProperty);
            } else {
                holder.tvTripProperty.setText("");
            }

        }
        return convertView;
    }

    /**
     * Caches the three row TextViews so getView does not repeat the lookups for recycled rows.
     */
    class ViewHolder {
        TextView tvTripTitle;
        TextView tvTripDetail;
        TextView tvTripProperty;
    }
}
