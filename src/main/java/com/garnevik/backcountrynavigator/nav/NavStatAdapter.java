/*
 * Feeds a list of navigation statistics, where each row pairs a label from the navstat_labels
 * string array with a text value cached at the same index in contentString. The adapter registers
 * itself with the Navigator when constructed. On a location notification it reformats coordinates,
 * bearing, speed, altitude and goto heading and distance into the cache; on a GPS status
 * notification it refreshes the time-to-first-fix row. update then calls notifyDataSetChanged, so
 * the list redraws through getView, which only reads the cached strings.
 */
package com.garnevik.backcountrynavigator.nav;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.text.NumberFormat;
import java.util.Observable;
import java.util.Observer;

public class NavStatAdapter extends BaseAdapter implements Observer {

    private LayoutInflater mInflater;
    CoordinateConversion converter = new CoordinateConversion();
    /**
     * Factors that convert the platform's SI values (metres, metres per second) into display
     * units; the float copy of the feet factor is used for goto distances, which are floats.
     */
    final static double FEETFROMMETERS = 3.2808399;
    final static float FEETFROMMETERSFLOAT = 3.28084f;
    final static float MILESFROMMETERS = 0.0006213712f;
    final static float KMSFROMMETERS = 0.001f;
    final static float MPHFROMMETERSPERSECOND = 2.2369363f;
    final static float KPHFROMMETERSPERSECOND = 3.6f;

    Context context;
    Navigator navigator;
    String[] labels;
    String[] contentString;

    NumberFormat degreeFormat;
    NumberFormat oneFractionFormat;
    static final int STRINGBUFFERSIZE = 32;

    /**
     * Keeps a row's two TextViews in the row's tag so a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView label;
        TextView content;
    }

    public NavStatAdapter(Context ctx, Navigator nav) {
        super();

        context = ctx;
        navigator = nav;

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // From here on the navigator can call update, so the label and cache arrays below must be
        // ready before the first location or GPS status notification is delivered.
        navigator.addObserver(this);

        Resources resources = ctx.getResources();
        labels = resources.getStringArray(R.array.navstat_labels);
        // The cache is sized from the label array, so update's fixed indices 0 to 7 require at
        // least eight labels; empty strings make rows show blank until a value arrives.
        contentString = new String[labels.length];
        for (int i = 0; (i < contentString.length);i++)  contentString[i] = "";
        degreeFormat = NumberFormat.getInstance();
        // Zero fraction digits rounds to whole numbers, e.g. a bearing of 123.6 shows as 124.
        degreeFormat.setMaximumFractionDigits(0);
        oneFractionFormat = NumberFormat.getInstance();
        oneFractionFormat.setMaximumFractionDigits(1);

    }


	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
    @Override
    public int getCount() {
        return labels.length;
    }

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
    @Override
    public Object getItem(int position) {
        // Rows have no backing objects, so the position itself stands in as the item.
        return position;
    }

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
    @Override
    public long getItemId(int position) {
        return position;
    }

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available, so one is inflated and its holder
        // attached.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.nav_stat, null);
            holder = new ViewHolder();
            holder.label = (TextView)convertView.findViewById(R.id.stat_label);
            holder.content = (TextView)convertView.findViewById(R.id.stat_content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.label.setText(labels[position]);
        holder.content.setText(contentString[position]);
        return convertView;
    }

	/*
	 * (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
    @Override
    public void update(Observable observable, Object data) {
        // The notification argument chooses which rows to refresh; any other value only triggers a
        // redraw.
        if (data.equals(Navigator.LOCATION)) {
            boolean metric = BCNSettings.MetricDisplay.get() ;

            Location loc = navigator.currentLocation;

            // latitude and longitude (index 0,1)
            int format = BCNSettings.CoordinateFormat.get();
            // Formats below UTMCOORDINATES are passed to Location.convert as its output style;
            // longitude goes to row 0 and latitude to row 1.
            if (format < BCNSettings.UTMCOORDINATES) {
                contentString[1] = loc.convert(loc.getLatitude(), BCNSettings.CoordinateFormat.get());
                contentString[0] = loc.convert(loc.getLongitude(), BCNSettings.CoordinateFormat.get());
            } else if (format == BCNSettings.UTMCOORDINATES){
                String UTMString;
                UTMString = converter.latLon2UTM(loc.getLatitude(), loc.getLongitude());
                // The converter string is split at its last space: for a string such as "33 V
                // 512345 6712345", row 0 becomes "33V512345" and row 1 "6712345". With no space,
                // both rows keep their previous values.
                int idx = UTMString.lastIndexOf(' ');
                if (idx != -1) {
                    contentString[0] = UTMString.substring(0, idx).replaceAll(" ", "");
                    contentString[1] = UTMString.substring(idx+1, UTMString.length());
                }
            } else if (format == BCNSettings.MGRSCOORDINATES) {
                String UTMString;
                UTMString = converter.latLon2MGRUTM(loc.getLatitude(), loc.getLongitude());
                int idx = UTMString.lastIndexOf(' ');
                if (idx != -1) {
                    contentString[0] = UTMString.substring(0, idx).replaceAll(" ", "");
                    contentString[1] = UTMString.substring(idx+1, UTMString.length());
                }
            }


            // bearing (index 2)
            if (loc.hasBearing()) contentString[2] = degreeFormat.format(loc.getBearing())+"°";

            // speed (index 3)
            if (loc.hasSpeed()) {
                // Speed is metres per second times a factor: 10 m/s shows as 22.4 mph or 36 kph.
                // Without a speed fix the row keeps its old value.
                if (!metric) {
                    float speed_mph = loc.getSpeed() * MPHFROMMETERSPERSECOND;
                    contentString[3] = oneFractionFormat.format(speed_mph)+context.getResources().getString(R.string.meters_per_hour);
                }
                else {
                    float speed_kph = loc.getSpeed() * KPHFROMMETERSPERSECOND;
                    contentString[3] = oneFractionFormat.format(speed_kph)+context.getResources().getString(R.string.kilometers_per_hour);
                }

            }
            // altitude (index 4)
            if (loc.hasAltitude()) if (!metric) {
                double altitude_feet = loc.getAltitude() * FEETFROMMETERS;
                contentString[4] =degreeFormat.format(altitude_feet)+context.getResources().getString(R.string.feet);
            }
            else {
                // This else pairs with the inner metric check, so metric altitude is also written
                // only when the location has an altitude.
                double altitude_meter = loc.getAltitude();
                contentString[4] =degreeFormat.format(altitude_meter)+context.getResources().getString(R.string.meter);
            }

            if (navigator.hasGotoPos()) {
            //  heading (index 5) and distance(index 6)
                float range;

                range = navigator.getGotoDistance();
                if (!metric) {
                    // Imperial distances switch to miles above 400 m: 500 m shows as 0.3 mi, while
                    // 400 m shows as about 1312.3 feet.
                    if (range > 400) {
                        range = range*MILESFROMMETERS;
                        contentString[6] = oneFractionFormat.format(range)+context.getResources().getString(R.string.mile);
                    } else {
                        range = range * FEETFROMMETERSFLOAT;
                        contentString[6] = oneFractionFormat.format(range)+context.getResources().getString(R.string.feet);
                    }
                }
                else {
                    // Metric distances switch to kilometres above 1000 m: 1500 m shows as 1.5 km,
                    // while exactly 1000 m stays in metres.
                    if (range > 1000) {
                        range = range*KMSFROMMETERS;
                        contentString[6] = oneFractionFormat.format(range)+context.getResources().getString(R.string.kilometer);
                    } else {
                        contentString[6] = oneFractionFormat.format(range)+context.getResources().getString(R.string.meter);
                    }

                }


                float target = navigator.getGotoBearing();
                contentString[5] =  degreeFormat.format(target)+"°";
            }
            else {
                // Clearing both goto rows when there is no target removes the values from an
                // earlier target.
                contentString[5] = "";
                contentString[6] = "";
            }

        }
        else if (data.equals(Navigator.GPSSTATUS)) {
            // Row 7 shows the time to first fix as a whole number.
            contentString[7] = degreeFormat.format(navigator.getTimeToFirstFix());
        }



        notifyDataSetChanged();
    }

}
