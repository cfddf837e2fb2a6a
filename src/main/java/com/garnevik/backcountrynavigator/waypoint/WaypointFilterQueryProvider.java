/*
 * Supplies database cursors for a filterable list that shows either waypoints (screen 0) or tracks
 * (screen 1) from a map database, and keeps that list in step with the filter box and the
 * navigator's position. setDatabase builds the waypoint adapter, and refreshNew switches screens
 * and creates the track adapter the first time tracks are shown. Text changes, location updates
 * and refresh calls all re-run the active adapter's filter, which comes back to runQuery. runQuery
 * chooses its SQL by screenDisplay and orders rows by distance from mPosition, returning at most
 * 40. setDatabase and update use the view fields directly, so they need a view passed to the
 * constructor.
 */
package com.garnevik.backcountrynavigator.waypoint;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.R;
import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.nav.Navigator;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.tracks.TracksListAdapter;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

public class WaypointFilterQueryProvider implements FilterQueryProvider, Observer, TextWatcher {

    WaypointListAdapter adapter = null;
    TracksListAdapter adapterTrack = null;
    EditText mFilterEdit = null;
    ListView mListView = null;
    TextView mListLabel = null;
    /**
     * Centre for distance ordering; set by the constructor, update, refresh and refreshNew, and
     * when null the queries skip ordering.
     */
    Position mPosition;  //centerPosition, pointing latitude, longitude

    /**
     * Null means no database is open, in which case runQuery logs a warning and returns null.
     */
    AtomicReference<BCNMapDatabase> database = new AtomicReference<>(null);

    /**
     * The values used to determine what information to pass to the adapter - either Waypoint or Track info.
     * Set to the Waypoint info (0: Waypoint Screen)
     */
    private int screenDisplay = 0;

    private Location mLocation;
    private Navigator mNavigator;
    private WaypointSymbolFactory mSymbolFactory;
    Context mContext;

    /**
     * The key is aliased to _id because Android's CursorAdapter requires a column of that name.
     */
    static final String WAYPOINTSQUERY = "SELECT PointID as _id,Longitude,Latitude,Elevation,Name,Description,SymbolName,ttime FROM WayPoints";

    /**
     * The join yields one row per track point; trackListQuery adds GROUP BY to reduce it to one
     * row per path.
     */
    static final String TRACKSQUERYWITH = "SELECT Paths.PathID as _id,Paths.name,Paths.desc,Paths.color,TrackPoints.lon,TrackPoints.lat,TrackPoints.ele,TrackPoints.ttime FROM Paths INNER JOIN TrackPoints ON Paths.PathID = TrackPoints.PathID";

    /**
     * Registering as an observer is what routes Navigator.LOCATION notifications to update; with a
     * null view the view fields stay null.
     */
    public WaypointFilterQueryProvider(Context context, View view, Navigator navigator, WaypointSymbolFactory factory) {

        mNavigator = navigator;
        if (mNavigator != null) {
            mNavigator.addObserver(this);
            mPosition = mNavigator.getRecentPosition();
        }
        mSymbolFactory = factory;
        mContext = context;
        if (view != null) {
            setupView(view);
        }

    }


    /**
     * Registering this as the TextWatcher sends every edit of the filter box to onTextChanged.
     */
    private void setupView(View v) {
        mFilterEdit = v.findViewById(R.id.list_filter);
        mFilterEdit.addTextChangedListener(this);
        mListView = v.findViewById(R.id.waypoint_list);
        mListLabel = v.findViewById(R.id.message_list);
    }


    /**
     * CursorAdapter filters call this on their worker thread; it returns null with no database,
     * after any exception, or when screenDisplay is neither 0 nor 1.
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        Cursor c = null;
        if (database.get() == null) {
            Log.w("WayPointFilter", "Unexpected: bdb==null");
        } else {
            try {
                if (screenDisplay == 0) {
                    StringBuilder buf = new StringBuilder(WAYPOINTSQUERY);
                    String[] args = null;
                    // The text is bound as a parameter, not spliced into SQL; typing lake gives
                    // the pattern %lake%, matched against both Name and Description.
                    if (constraint != null && constraint.length() > 0) {
                        buf.append(" WHERE Name LIKE ? OR Description LIKE ?");
                        String pattern = "%" + constraint.toString() + "%";
                        args = new String[]{pattern, pattern};
                    }
                    // Orders by squared flat-earth distance, with longitude differences scaled by
                    // cos² of the latitude. At latitude 60, cos is 0.5, so Kx is 0.25 and a 1
                    // degree longitude gap weighs like a 0.5 degree latitude gap.
                    if (mPosition != null) {
                        double Kx = Math.pow(Math.cos(Math.toRadians(mPosition.lat)), 2);
                        double lon = mPosition.lon;
                        double lat = mPosition.lat;
                        buf.append(" ORDER BY ").append(Kx).append("*(").append(lon).append("-Longitude)*(");
                        buf.append(lon).append("-Longitude) + (");
                        buf.append(lat).append("-Latitude)*(");
                        buf.append(lat).append("-Latitude) LIMIT 40");
                    } else {
                        buf.append(" LIMIT 40");
                    }

                    String query = buf.toString();
                    c = database.get().getDb().rawQuery(query, args);
                }
                // Track info is shown when screen 1 is displayed
                else if (screenDisplay == 1) {
                    c = trackListQuery(constraint);
                }
            } catch (Exception e) {
                Log.e("ERROR", "Exception : " + e.getMessage());
                c = null;
            }
        }
        return c;
    }

    /**
     * With null it clears the header and filter box, drops the waypoint adapter and detaches the
     * list. Otherwise the first call runs a probe query, and only if that yields a cursor does it
     * build the adapter, giving it a second query of its own when on screen 0. Later calls clear
     * the filter text, which also reaches onTextChanged.
     */
    public void setDatabase(BCNMapDatabase bdb) {
        if (bdb == null) {
            mListLabel.setText(mContext.getString(R.string.list_header, ""));
            database.set(null);
            if (adapter != null) {
                mFilterEdit.setText("");
                adapter.getFilter().filter(null);
                adapter = null;
                if (mListView != null) {
                    mListView.setAdapter(null);
                }
            }
        } else {
            database.set(bdb);
            mListLabel.setText(mContext.getString(R.string.list_header, bdb.getName()));

            if (adapter == null) {
                Cursor cursor = runQuery(null);
                if (cursor != null) {
                    adapter = new WaypointListAdapter(mContext, screenDisplay == 0 ? runQuery(null) : null, true, mSymbolFactory);
                    adapter.setFilterQueryProvider(this);
                    adapter.centerPosition = mPosition;
                    if (mListView != null && screenDisplay == 0) {
                        mListView.setAdapter(adapter);
                    }

                }
                // Only the probe cursor is closed here; the adapter keeps its own cursor.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } else {
                mFilterEdit.setText("");
                if (screenDisplay == 0) {
                    adapter.getFilter().filter(null);
                }
            }
        }
    }

    /**
     * arg must be non-null because equals is called on it; any other notification is ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg.equals(Navigator.LOCATION)) {
            mLocation = mNavigator.getCurrentLocation();
            mPosition = new Position(mLocation.getLongitude(), mLocation.getLatitude());
            if (adapter != null && screenDisplay == 0) {
                adapter.centerPosition = mPosition;
                // Re-filtering with the current text re-runs runQuery so the list is re-sorted
                // around the new position.
                adapter.getFilter().filter(mFilterEdit.getText());
            }
        }
    }

    /**
     * A null position keeps the old centre but still re-filters, and only on the waypoint screen.
     */
    public void refresh(Position position) {
        if (adapter != null) {
            if (position != null) {
                adapter.centerPosition = position;
                mPosition = position;
            }
            if (screenDisplay == 0)
                adapter.getFilter().filter(mFilterEdit.getText());
        }
    }

    /**
     * Switches the list between waypoints (screen 0) and tracks (screen 1).
     *
     * @param screen number for the listview that is being viewed
     */
    public void refreshNew(int screen, Position position) {
        // screenDisplay is set before any query so runQuery picks the waypoint or track SQL for
        // the new screen.
        screenDisplay = screen;
        mPosition = position;

        if (mListView != null && adapter != null && screen == 0) {
            //Refresh the Filter
            adapter.getFilter().filter(mFilterEdit.getText());

            adapter.centerPosition = mPosition;
            mListView.setAdapter(adapter);

        }

        //Here implement the view of the Tracks
        if (mListView != null && adapterTrack != null && screen == 1) {
            //Refresh the Filter
            adapterTrack.getFilter().filter(mFilterEdit.getText());

            adapterTrack.centerPosition = mPosition;
            mListView.setAdapter(adapterTrack);
        }

        //Create the track adapter the first time the tracks are shown
        if ((adapterTrack == null && screen == 1)) {
            Cursor cursor = runQuery(null);
            if (cursor != null) {
                adapterTrack = new TracksListAdapter(mContext, runQuery(null), true, database.get());
                adapterTrack.setFilterQueryProvider(this);
                adapterTrack.centerPosition = mPosition;
                if (mListView != null) {
                    mListView.setAdapter(adapterTrack);
                }

            }
            if (cursor != null) {
                cursor.close();
            }

        }

    }

    //The onTextChanged is triggered after the user enters or changes any letters in the filter field.
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    //Here, the necessary calls to the correct adapters take place - Either adapter for screen 0, and adapterTracks for screen 1

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the adapter for the visible screen is filtered, so the hidden list keeps its last
        // results.
        if (adapter != null && screenDisplay == 0) {
            adapter.getFilter().filter(s);
        }
        if (adapterTrack != null && screenDisplay == 1) {
            adapterTrack.getFilter().filter(s);
        }


    }


    /**
     * changeCursor(null) closes each adapter's current cursor; the nulled adapters are rebuilt by
     * setDatabase or refreshNew if used again.
     */
    public void onDestroy() {
        if (adapter != null) {
            adapter.changeCursor(null);
            adapter = null;
        }
        if (adapterTrack != null) {
            adapterTrack.changeCursor(null);
            adapterTrack = null;
        }
    }

    /**
     * Filters on path name only; exceptions propagate to runQuery's catch.
     */
    private Cursor trackListQuery(CharSequence constraint) throws Exception {

        StringBuilder buf;
        String query;
        Cursor c;
        String[] args = null;
        buf = new StringBuilder(TRACKSQUERYWITH);
        if (constraint != null && constraint.length() > 0) {
            buf.append(" WHERE Paths.Name LIKE ?");
            args = new String[]{"%" + constraint.toString() + "%"};
        }
        if (mPosition != null) {
            double Kx = Math.pow(Math.cos(Math.toRadians(mPosition.lat)), 2);
            double lon = mPosition.lon;
            double lat = mPosition.lat;

            // One row per path. lon and lat come from one of the path's track points chosen by
            // SQLite, so ordering uses that point. Without a position the rows are grouped the
            // same way but not ordered.
            buf.append(" GROUP BY Paths.PathID");
            // Same distance formula as the waypoint query, applied to the track point columns lon
            // and lat.
            buf.append(" ORDER BY ").append(Kx).append("*(").append(lon).append("-lon)*(");
            buf.append(lon).append("-lon) + (");
            buf.append(lat).append("-lat)*(");
            buf.append(lat).append("-lat) ");
            buf.append(" LIMIT 40");
        } else {
            buf.append(" GROUP BY Paths.PathID");
            buf.append(" LIMIT 40");
        }

        query = buf.toString();
        // Logs the full SQL at info level on every call, including the inlined coordinates.
        Log.i("QUERY", query);
        c = database.get().getDb().rawQuery(query, args);
        return c;
    }


}
