/*
 * Lets the user search GPSies for tracks either near a position or by text, then lists the
 * results. getGPsiesTracks builds the query URL from the current controls, hands it to
 * HttpRequestClient together with this activity's Handler, and shows a progress dialog.
 * handleMessage later receives the outcome, closes the dialog and shows the returned tracks or an
 * error toast. Results live in a static list, so a recreated activity shows them again in
 * onCreate; leaving through Up or Back sets the list to null. Tapping a result opens
 * TrackDetailsActivity with that track's file id, title and download link.
 */
package com.garnevik.specimen.gpsies;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.backcountrynavigator.utils.Const;
import com.garnevik.backcountrynavigator.utils.Country;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.specimen.adapter.TripListAdapter;
import com.garnevik.specimen.webserviceimpl.HttpRequestClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GPSiesSearchActivity extends AppCompatActivity implements
        Handler.Callback {
    private static final String LOG_TAG = GPSiesSearchActivity.class
            .getSimpleName();

    /**
     * Shared across instances so results survive recreation of the activity; it is null after the
     * user leaves through Up or Back, and every read checks for null.
     */
    private static ArrayList<Tracks> trackList = new ArrayList<Tracks>();

    ProgressBar mProgress;
    private String searchText = "";
    StringBuilder urlParam;

    EditText etSearch;

    Button btnSearch;
    ProgressDialog mProgressDialog;

    Spinner spDistance, spGpsiesSearchOption, spCountry;
    Button btnTrackType;
    ListView lvTracks;
    Handler handler;

    List<String> mTrackTypes = new ArrayList<>(0);
    List<String> mSelectedActivities = new ArrayList<>(0);
    /**
     * Position passed in by the caller; getGPsiesTracks uses it for the geographic search and
     * loadDefaultvalues uses it to pick the default country.
     */
    double lat = 0d, lon = 0d;
    private enum SearchType {
        GEO, TEXT
    }

    /**
     * Chooses which query branch getGPsiesTracks builds and which controls updateSearchItems
     * shows.
     */
    SearchType lastSearchOption = SearchType.GEO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.gpseis_search);
        handler = new Handler(this);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        etSearch = (EditText) findViewById(R.id.searchTermET);
        btnSearch = (Button) findViewById(R.id.searchB);
        spDistance = (Spinner) findViewById(R.id.xmilesSP);
        spGpsiesSearchOption = (Spinner) findViewById(R.id.spGpsiesSearchBy);
        spCountry = (Spinner) findViewById(R.id.spCountry);
        btnTrackType = (Button) findViewById(R.id.allactivitiesSP);
        lvTracks = (ListView) findViewById(R.id.lvTracks);

        // When the intent carries no coordinates, both take -9.999999E06, which getGPsiesTracks
        // compares against before sending a position.
        lat = getIntent().getDoubleExtra("lat", -9.999999E06);
        lon = getIntent().getDoubleExtra("lon", -9.999999E06);

        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View argv0) {
                // Hides the keyboard only when some view has focus, because the helper is given
                // that focused view.
                if (GPSiesSearchActivity.this.getCurrentFocus() != null) {
                    CommonFunction.CloseKeyBoard(getApplicationContext(),
                            GPSiesSearchActivity.this.getCurrentFocus());
                }
                searchText = etSearch.getText().toString();
                getGPsiesTracks();
            }
        });

        btnTrackType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                displayActivities();
            }
        });

        spGpsiesSearchOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 of the search-option spinner means a geographic search; any other
                // position means a text search.
                if (position == 0){
                    lastSearchOption = SearchType.GEO;
                }else {
                    lastSearchOption = SearchType.TEXT;
                }

                updateSearchItems(lastSearchOption);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        lvTracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // The list adapter supplies Tracks items, so the clicked row can be cast back to a
                // track.
                Tracks track = (Tracks) arg0.getItemAtPosition(arg2);
                Intent linkActivity = new Intent(
                        GPSiesSearchActivity.this,
                        TrackDetailsActivity.class);
                linkActivity.putExtra(Const.getInstance().TAG_FILE_ID,
                        track.getFieldId());
                linkActivity.putExtra(Const.getInstance().TAG_TITLE,
                        track.getTitle());
                linkActivity.putExtra(
                        Const.getInstance().TAG_DOWNLOAD_LINK,
                        track.getDownloadLink());
                startActivity(linkActivity);
            }

        });

        // Spinners and the track-type list must be filled before the controls are switched to
        // match the initial search mode.
        loadDefaultvalues();
        updateSearchItems(lastSearchOption);

        getSupportActionBar().setTitle(getString(R.string.gpsies_trips));

        // Shows results left from an earlier instance of the activity, if any.
        if (trackList != null && trackList.size() > 0) {
            loadTracks(trackList);
        }
    }


    /**
     * Initiates the gpsies search method and displays the results
     */
    private void getGPsiesTracks() {

        // When offline, only a toast is shown: no request is sent and no progress dialog opens.
        if (!CommonFunction.IsNetworkOnline(getApplicationContext())) {
            Toast.makeText(getBaseContext(), getString(R.string.error_internet), Toast.LENGTH_LONG).show();
            return;
        }

        // The base URL already ends in '?', so the key comes first and every later parameter
        // starts with '&'.
        urlParam = new StringBuilder();
        urlParam.append(Const.getInstance().BASE_URL);
        urlParam.append("key=" + Const.getInstance().BASE_KEY);

        // search text
        String seachKey = "" + etSearch.getText();


        // Text mode sends the search text, the country and the track types; an empty search box
        // leaves out searchText. If encoding fails, the error is logged and searchText is omitted.
        if (lastSearchOption.equals(SearchType.TEXT)) {
            if (seachKey.length() > 0) {
                try {
                    // the search text is sent in lowercase
                    urlParam.append("&searchText=" + URLEncoder.encode(seachKey.toLowerCase(), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }

            }

            // The country code is sent in every text search, taken from the Country item selected
            // in the spinner.
            Country cbSelectedCountry = (Country) spCountry.getSelectedItem();

            urlParam.append("&country=" + cbSelectedCountry.getCode());

            //append each selected track type as a param
            for (String trackName : mSelectedActivities) {
                if (!trackName.equalsIgnoreCase("all")) {
                    urlParam.append("&trackTypes=" + trackName);
                }
            }
        } else {

            // The position is added only when one of the coordinates is above its threshold;
            // otherwise the geographic request carries no lat/lon.
            if (lat > -9.999999E06 || lon > -999999.0) {
                urlParam.append("&lat=" + lat);
                urlParam.append("&lon=" + lon);

            }

            // the distance item holds a value in miles, sent as a perimeter in kilometres
            String sel = "" + spDistance.getSelectedItem();
            double dSeletcted = 0d;
            if (!sel.equalsIgnoreCase("unlimited")) {
                String sSelected = sel.substring(sel.indexOf("n ") + 1,
                        sel.indexOf(" m")).trim();
                try {
                    dSeletcted = Double.parseDouble(sSelected);

                } catch (NumberFormatException ne) {
                    Log.e(LOG_TAG, ne.getMessage());
                }
            }
            if (dSeletcted > 0) {
                // Only a positive distance sends a perimeter, converted from miles to kilometres:
                // 25 becomes 25 × 1.60934 = 40.2335. "unlimited" or a failed parse sends no
                // perimeter.
                urlParam.append("&perimeter=" + dSeletcted * 1.60934);
            }

        }
        // Every request asks for at most 50 results.
        urlParam.append("&limit=50");
        HttpRequestClient httpClient = new HttpRequestClient();
        // The response arrives through this handler in handleMessage, which dismisses the dialog
        // opened just below.
        httpClient.request(0, urlParam.toString(), handler);
        ShowProgress();

    }
    /**
     * Geographic mode shows the distance controls and hides the search label, the search text area
     * and the track-type button; text mode does the reverse.
     */
    private void updateSearchItems (SearchType searchType){
        if (searchType.equals(SearchType.GEO)) {
            TextView tvSearch = (TextView) findViewById(R.id.searchforTV);
            tvSearch.setVisibility(View.GONE);
            LinearLayout llContent = (LinearLayout) findViewById(R.id.llDistanceContent);
            llContent.setVisibility(View.VISIBLE);
            LinearLayout llSearch = (LinearLayout) findViewById(R.id.llSearchText);
            llSearch.setVisibility(View.GONE);
            btnTrackType.setVisibility(View.GONE);
        } else {
            TextView tvSearch = (TextView) findViewById(R.id.searchforTV);
            tvSearch.setVisibility(View.VISIBLE);
            LinearLayout llContent = (LinearLayout) findViewById(R.id.llDistanceContent);
            llContent.setVisibility(View.GONE);
            LinearLayout llSearch = (LinearLayout) findViewById(R.id.llSearchText);
            llSearch.setVisibility(View.VISIBLE);
            btnTrackType.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the default values to the spinners and edittext
     */
    private void loadDefaultvalues() {
        // XMiles spinner data

        ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(
                this, R.array.xMiles,
                android.R.layout.simple_spinner_item);
        spAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDistance.setAdapter(spAdapter);

        //gpsies search options


        spAdapter = ArrayAdapter.createFromResource(
                this, R.array.gpsies_search_option,
                android.R.layout.simple_spinner_item);
        spAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGpsiesSearchOption.setAdapter(spAdapter);
        spGpsiesSearchOption.setSelection(0);


        //load track types array from the resources


        for (String trackType : getResources().getStringArray(R.array.tracktype)) {
            mTrackTypes.add(trackType);
        }
        //sort the track types
        Collections.sort(mTrackTypes);
        //add "ALL" item to the arraylist.
        mTrackTypes.add(0, "ALL");


        // The first country is the default unless the country found for lat/lon is in the list.
        int defaultSelection = 0;
        //load Data to the configured spinner
        List<Country> lCountry = CommonFunction.generateCountryList();
        ArrayAdapter<Country> spinnerArrayAdapter = new ArrayAdapter<Country>(
                this, android.R.layout.simple_spinner_item, lCountry);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Country deviceCountry = CommonFunction.getCountryCode(getApplicationContext(), lat, lon);

        if (deviceCountry != null) {
            defaultSelection = lCountry.indexOf(deviceCountry);

        }

        spCountry.setAdapter(spinnerArrayAdapter);
        spCountry.setSelection(defaultSelection);
    }

    /**
     * Loads tracks to a listview.
     *
     * @param tracks is an ArrayList containing track details
     */
    private void loadTracks(List<Tracks> tracks) {

        // A null or empty list hides the list area and shows the empty-results text instead.
        if (tracks != null && tracks.size() > 0) {

            LinearLayout lvTrack = (LinearLayout) findViewById(R.id.llLvTracks);
            lvTrack.setVisibility(View.VISIBLE);

            TextView tvEmpty = (TextView) findViewById(R.id.tvEmptyTracks);
            tvEmpty.setVisibility(View.GONE);

            TripListAdapter trackAdapter = new TripListAdapter(
                    this, tracks);
            lvTracks.setAdapter(trackAdapter);
        } else {
            LinearLayout lvTrack = (LinearLayout) findViewById(R.id.llLvTracks);
            lvTrack.setVisibility(View.GONE);

            TextView tvEmpty = (TextView) findViewById(R.id.tvEmptyTracks);
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                // Clears the stored results so that a new search screen starts empty.
                trackList = null;
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        trackList = null;
    }

    /**
     * Display a multi selection checkbox for multiple activity choosing.
     */
    private void displayActivities() {
        // Opens a multi-choice dialog over mTrackTypes. Items whose names match
        // mSelectedActivities, ignoring case, are checked; with no selections, only "ALL" is
        // checked, without being added to mSelectedActivities.
        final Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.specimen_multichoice);
        dlg.setTitle(getString(R.string.select_track_activity));
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        // This separately inflated view later replaces the dialog's content, so the list and
        // button found here are the ones that get shown.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.specimen_multichoice, null);

        final ListView list = (ListView) view.findViewById(R.id.multichoiceList);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_multiple_choice, mTrackTypes);

        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        if (mSelectedActivities.size() > 0) {
            for (int index = 0; index < mTrackTypes.size(); index++) {
                for (int innerIndex = 0; innerIndex < mSelectedActivities.size(); innerIndex++) {
                    if (mTrackTypes.get(index).equalsIgnoreCase
                            (mSelectedActivities.get(innerIndex))) {
                        list.setItemChecked(index, true);
                    }
                }
            }
        } else {
            list.setItemChecked(0, true);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index,
                                    long arg3) {
                // The checked state after the tap decides the change: a checked item is added to
                // mSelectedActivities and an unchecked one is removed.
                boolean selected = list.isItemChecked(index);
                if (selected) {

                    mSelectedActivities.add(mTrackTypes.get(index));

                } else {

                    mSelectedActivities.remove(mTrackTypes
                            .get(index));

                }
                // The button shows one fixed label while any type is selected, and switches to the
                // "all" label at size 15 when the selection becomes empty.
                btnTrackType.setText(R.string.activities_colon_bracket);
                if (mSelectedActivities.size() == 0) {
                    btnTrackType.setText(R.string.activities_brackets_all);
                    btnTrackType.setTextSize(15);
                }

            }
        });

        Button btnMultiDismiss = (Button) view.findViewById(R.id.multichoicedismissB);
        btnMultiDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dlg.dismiss();
            }
        });
        dlg.setContentView(view);
        dlg.show();
    }

    /**
     * Displays the Progressbar dialog
     */
    private void ShowProgress() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.please_wait));
        mProgressDialog.setMessage(getString(R.string.searching));
        mProgressDialog.show();
    }

    /**
     * Cleans the progressbar dialog
     */
    private void StopProgress() {
        // A dialog exists only after a search has started, so this is also reached harmlessly from
        // onDestroy.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses an open progress dialog before the activity is torn down.
        StopProgress();
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Always closes the progress dialog first. A success code stores the serialized "tracks"
        // list in the shared field and shows it. The unknown, not-connected and bad-request codes
        // show a generic toast and log the server message. Any other code only closes the dialog.
        // Returning false lets the Handler's own handling run as well.
        StopProgress();
        if (msg.what == Const.Response.RESPONSE_OK.getCode()) {
            Bundle b = msg.getData();
            trackList = (ArrayList<Tracks>) b.getSerializable("tracks");


            loadTracks(trackList);

        } else if (msg.what == Const.Response.UNKNOWN.getCode()
                || msg.what == Const.Response.NOT_CONNECTED.getCode()
                || msg.what == Const.Response.BAD_REQUEST.getCode()) {
            Bundle b = msg.getData();
            String showMessage = b.getCharSequence(
                    Const.getInstance().TAG_MSG).toString();
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_please_contact_provider),
                    Toast.LENGTH_SHORT).show();
            // The server's message text is only logged; the user sees the fixed toast text above.
            Log.d("GPSIES-erro", showMessage);
        }
        return false;
    }

}
