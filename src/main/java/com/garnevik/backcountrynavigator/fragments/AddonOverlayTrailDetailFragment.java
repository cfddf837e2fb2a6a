/*
 * Shows the attributes of one trail from an add-on overlay file as a label/value list, and lets
 * the user send the trail's position back to the calling activity. onCreateView reads the
 * "trailpathid" and "trailfile" arguments and passes them to loadTrailDetail. That method stores
 * them in mPathID and mFileName, reads the first row of TrailMapFactory's detail cursor and fills
 * the list through TrailDetailAdapter. The centre menu item later reuses those stored keys to
 * query track-point data, puts a latitude and longitude into the result intent and finishes the
 * host activity with RESULT_OK.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.trailmaps.TrailMapFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class AddonOverlayTrailDetailFragment extends Fragment {
    private ListView mListView;
    private static final String LOG_TAG = AddonOverlayTrailDetailFragment.class.getSimpleName();
    private boolean isTablet;
    /**
     * These stay 0 and null until loadTrailDetail runs; the centre menu item queries with whatever
     * they hold at that moment.
     */
    private long mPathID = 0;
    private String mFileName;


    /**
     * Divisor, 2^22 = 4194304, applied to the stored MinLat/MinLon/MaxLat/MaxLon bounds; for
     * example, a stored 201326592 becomes 201326592 / 4194304 = 48.0.
     */
    private static final double M =  (1<<22);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(
                R.layout.fragment_addon_overlay_traildetail_layout, container, false);
        isTablet = getResources().getBoolean(R.bool.istablet);
        mListView = (ListView)rootView.findViewById(R.id.lv_addon_trail_detail);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("trailpathid")) {

                long pathID = args.getLong("trailpathid");
                String fileName = args.getString("trailfile");
                // Runs after mListView is found because it sets the list's adapter. Without a
                // "trailpathid" argument nothing is loaded, the list stays empty and mPathID stays
                // 0; a missing "trailfile" gives a null file name.
                loadTrailDetail(pathID, fileName);
            }
        }

        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_addon_overlay_traildetail, menu);
        return ;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_traildetail_center) {
            TrailMapFactory factory = TrailMapFactory.getInstance();
            Cursor cursor = factory.getTrailTrackPointDetail(mPathID, mFileName);
            // Only the first row is used; a null or empty cursor leads to the toast below instead
            // of a result.
            if(cursor != null && cursor.moveToFirst()) {
                Intent intent = new Intent();
                int latIndex = cursor.getColumnIndex("lat");
                int longIndex = cursor.getColumnIndex("lon");

                // Rows with lat and lon columns give the position directly. Otherwise the row must
                // carry the four scaled bound columns, and getColumnIndexOrThrow throws if any of
                // them is missing.
                if(latIndex != -1 && longIndex != -1) {
                    intent.putExtra("latitude", cursor.getDouble(cursor.getColumnIndexOrThrow("lat")));
                    intent.putExtra("longitude", cursor.getDouble(cursor.getColumnIndexOrThrow("lon")));
                } else {
                    double latMin = cursor.getDouble(cursor.getColumnIndexOrThrow("MinLat")) / M;
                    double lonMin = cursor.getDouble(cursor.getColumnIndexOrThrow("MinLon"))/ M;
                    double latMax = cursor.getDouble(cursor.getColumnIndexOrThrow("MaxLat"))/ M;
                    double lonMax = cursor.getDouble(cursor.getColumnIndexOrThrow("MaxLon"))/ M;
                    // CoordinateBoundingBox takes the minimum longitude and latitude first, then
                    // the maxima.
                    Position position = new CoordinateBoundingBox(lonMin, latMin, lonMax, latMax).getCenter();

                    intent.putExtra("latitude", position.lat);
                    intent.putExtra("longitude", position.lon);
                }
                // The position goes back to whichever activity started the host for a result, and
                // finish() closes the host, so this fragment goes with it.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                Toast.makeText(getActivity(), getString(R.string.do_not_support_center), Toast.LENGTH_SHORT).show();
            }
            // The cursor is closed on both the result path and the toast path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadTrailDetail(long pathID, String fileName) {
        mPathID = pathID;
        mFileName = fileName;
        TrailMapFactory factory = TrailMapFactory.getInstance();
        Cursor cursor = factory.getTrailDetailMap(pathID, fileName);
        ArrayList<TrailDetailData> list = new ArrayList<>();

        try {
            // moveToNext on a fresh cursor lands on the first row and further rows are ignored;
            // with no row, no adapter is set.
            if (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String desc = cursor.getString(cursor.getColumnIndex("desc"));
                String cmt = cursor.getString(cursor.getColumnIndex("cmt"));
                // Name is added even when null; description and comment are added only when
                // non-empty.
                list.add(new TrailDetailData("Name", name));
                if (desc != null && !desc.isEmpty()) {
                    list.add(new TrailDetailData("Description", desc));
                }
                if (cmt != null && !cmt.isEmpty()) {
                    list.add(new TrailDetailData("Comment", cmt));
                }
                // These columns vary between overlay files: getColumnIndex gives -1 when a column
                // is absent, and each one below is listed only if it exists and its value is
                // non-null. Display order follows the if statements, not the lookup order, so
                // Length comes before Club Name, and Ohv and ATV Allow come last.
                int indexCounty = cursor.getColumnIndex("county");
                int indexDistrict = cursor.getColumnIndex("district");
                int indexCity = cursor.getColumnIndex("city");
                int indexProvince = cursor.getColumnIndex("province");
                int indexState = cursor.getColumnIndex("state");
                int indexClassif = cursor.getColumnIndex("classif");
                int indexClass = cursor.getColumnIndex("class");
                int indexOhv = cursor.getColumnIndex("ohv");
                int indexClubName = cursor.getColumnIndex("club name");
                int indexAtvAllow = cursor.getColumnIndex("atv allow");
                int indexLength = cursor.getColumnIndex("length");
                int indexRiverName = cursor.getColumnIndex("river name");
                int indexRunName = cursor.getColumnIndex("run name");

                if(indexCounty != -1 && cursor.getString(indexCounty) != null) {
                    list.add(new TrailDetailData("County", cursor.getString(indexCounty)));
                }

                if(indexDistrict != -1 && cursor.getString(indexDistrict) != null) {
                    list.add(new TrailDetailData("District", cursor.getString(indexDistrict)));
                }

                if(indexCity != -1 && cursor.getString(indexCity) != null) {
                    list.add(new TrailDetailData("City", cursor.getString(indexCity)));
                }

                if(indexProvince != -1 && cursor.getString(indexProvince) != null) {
                    list.add(new TrailDetailData("Province", cursor.getString(indexProvince)));
                }

                if(indexState != -1 && cursor.getString(indexState) != null) {
                    list.add(new TrailDetailData("State", cursor.getString(indexState)));
                }

                if(indexClassif != -1 && cursor.getString(indexClassif) != null) {
                    list.add(new TrailDetailData("Classification", cursor.getString(indexClassif)));
                }

                if(indexClass != -1 && cursor.getString(indexClass) != null) {
                    list.add(new TrailDetailData("Class", cursor.getString(indexClass)));
                }

                if(indexLength != -1 && cursor.getString(indexLength) != null) {
                    list.add(new TrailDetailData("Length", cursor.getString(indexLength)));
                }

                if(indexClubName != -1 && cursor.getString(indexClubName) != null) {
                    list.add(new TrailDetailData("Club Name", cursor.getString(indexClubName)));
                }

                if(indexRiverName != -1 && cursor.getString(indexRiverName) != null) {
                    list.add(new TrailDetailData("River Name", cursor.getString(indexRiverName)));
                }

                if(indexRunName != -1 && cursor.getString(indexRunName) != null) {
                    list.add(new TrailDetailData("Run Name", cursor.getString(indexRunName)));
                }

                if(indexOhv != -1 && cursor.getString(indexOhv) != null) {
                    list.add(new TrailDetailData("Ohv", cursor.getString(indexOhv)));
                }

                if(indexAtvAllow != -1 && cursor.getString(indexAtvAllow) != null) {
                    list.add(new TrailDetailData("ATV Allow", cursor.getString(indexAtvAllow)));
                }

                mListView.setAdapter(new TrailDetailAdapter(list));
            }
        } catch (SQLException e) {
            // A database error is reported to Crashlytics and swallowed; no adapter is set, so the
            // list shows nothing new.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            // Runs on every path, including after an exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Adapter over a fixed label/value list. Rows are built from list_addon_detail_layout and
     * reuse cached TextViews through a view-holder tag.
     */
    private class TrailDetailAdapter extends BaseAdapter {
        private ArrayList<TrailDetailData> mList;
        private final LayoutInflater mInflater;


        public TrailDetailAdapter(ArrayList<TrailDetailData> list){
            mList = list;
            // The inflater comes from getActivity(), so the fragment must be attached when the
            // adapter is constructed.
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // getItemId ignores position and returns 0 for every row.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHandlerTrailDetail element;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                element = new ViewHandlerTrailDetail();

                convertView = mInflater.inflate(R.layout.list_addon_detail_layout, null);
                element.tvLabel = (TextView)convertView.findViewById(R.id.list_tv_addon_detail_title);
                element.tvValue = (TextView)convertView.findViewById(R.id.list_tv_addon_detail_content);
                // The holder is stored in the tag, so a recycled view skips the findViewById
                // lookups.
                convertView.setTag(element);
            } else {
                element = (ViewHandlerTrailDetail) convertView.getTag();
            }

            TrailDetailData dat = mList.get(position);
            element.tvLabel.setText(dat.mLabel);
            element.tvValue.setText(dat.mValue);
            return convertView;
        }

    }
    /**
     * Holds one row's two TextViews, so they are looked up once per inflated view.
     */
    private static class ViewHandlerTrailDetail {
        public TextView tvLabel;
        public TextView tvValue;
    }

    /**
     * One display row: a fixed English label and the raw string value from the cursor.
     */
    private class TrailDetailData {
        String mLabel;
        String mValue;

        public TrailDetailData(String label, String value) {
            mLabel = label;
            mValue = value;
        }
    }
}
