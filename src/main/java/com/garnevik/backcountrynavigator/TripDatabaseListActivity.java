/*
 * Lets the user pick, create, rename or delete a trip database and returns the chosen trip name to
 * the calling activity. The list order is stored in private SharedPreferences as one '#'-joined
 * string of trip names, with the most recently selected first. getSortedTrip rebuilds that order
 * from the trips found on storage each time the list loads, and setTripSelected moves the picked
 * trip to the front before finishing. A successful create ends in setTripSelected, which sets
 * RESULT_OK with "trip_name_selected" and echoes any "source_open" extra. Renames and deletes end
 * in loadContent, which rebuilds the adapter from the stored order, while the adapter forwards row
 * and option-icon clicks to mCardViewListener.
 */
package com.garnevik.backcountrynavigator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.CharacterChecker;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.firebase.analytics.FirebaseAnalyticsHelper;

import java.io.File;
import java.util.ArrayList;

public class TripDatabaseListActivity extends AppCompatActivity {
    /**
     * Name of the private SharedPreferences file that holds the list order under the key
     * "trip_sorted".
     */
    private static final String PREF_TRIPDATA_SORTING = "com.garnevik.backcountrynavigator.tripdatabasesort";
    private static final String LOG_TAG = TripDatabaseListActivity.class.getSimpleName();

    private RecyclerView mRV;
    /**
     * mInUsedDatabase is the full path of the open database, as passed in "in_used_database". It
     * is cut down to a bare name for first-run ordering and compared whole against each row's
     * built path. mSourceOpen is only carried through and returned unchanged with the result.
     */
    private String mInUsedDatabase, mSourceOpen;
    /**
     * Text colors of a freshly inflated row name, captured in onCreateViewHolder so a recycled row
     * that was tinted for the in-use trip can be reset.
     */
    private ColorStateList defaultColor;
    private FirebaseAnalyticsHelper mAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_database_list_layout);
        mAnalytics = FirebaseAnalyticsHelper.getInstance(this);

        mRV = (RecyclerView) findViewById(R.id.lv_trip_database_list);
        mRV.setLayoutManager(new LinearLayoutManager(this));
        // The list's own size does not depend on how many rows it holds, so changing rows need not
        // trigger a full relayout.
        mRV.setHasFixedSize(true);

        final Intent i = getIntent();
        mInUsedDatabase = i.getStringExtra("in_used_database");
        // The extra is optional. When it is absent mSourceOpen stays null and setTripSelected
        // leaves it out of the result.
        if (i.hasExtra("source_open")) {
            mSourceOpen = i.getStringExtra("source_open");
        }
        // Must run after mInUsedDatabase is read, because getSortedTrip uses it when no order has
        // been saved yet.
        loadContent();
        findViewById(R.id.fab_new_trip_database).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewTripDialog();
            }
        });

    }

    /**
     * Rebuilds the list from scratch. getSortedTrip also rewrites the saved order, so calling this
     * after a delete or rename drops names that no longer exist and appends new ones at the end. A
     * fresh adapter is set because each adapter wraps a fixed array.
     */
    private void loadContent() {
        final String[] sortedArray = getSortedTrip();
        final TDLRVAdapter adapter = new TDLRVAdapter(sortedArray, mCardViewListener);
        mRV.setAdapter(adapter);
    }

    /**
     * Moves tripName to the front of the saved order, returns it as RESULT_OK and closes the
     * activity. For example, saved "b#a#c" with "a" selected gives "a#b#c".
     */
    private void setTripSelected(String tripName) {
        // RecentlyUse trip sorting
        final String newSavedSorted = sortRecent(tripName);
        saveSortedToPref(newSavedSorted);

        final Intent intent = new Intent();
        intent.putExtra("trip_name_selected", tripName);
        if (mSourceOpen != null) {
            intent.putExtra("source_open", mSourceOpen);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Prompts for a new trip name. A valid name that matches no existing trip, ignoring case,
     * creates the database and selects it at once. A match offers to open the existing trip
     * instead, and an empty or invalid name shows an error dialog.
     */
    private void showNewTripDialog() {
        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.new_file_entry, null);
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.import_into_new).setView(textEntryView)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        final String strEview = ((EditText) textEntryView.findViewById(R.id.filename_edit)).getText().toString();
                        // The length check runs first, so an empty entry goes to the invalid-name
                        // dialog without reaching the character checker.
                        if (strEview.length() > 0 && CharacterChecker.getINSTANCE().isValidFileName(strEview)) {
                            // Matching ignores case, so typing "hike" when "Hike" exists leads to
                            // the existing-trip dialog.
                            if (!doTripExist(strEview)) {
                                mAnalytics.sendLog("file", "trip_create");
                                BCNMapDatabase.newTrip(strEview);
                                // Save selected the trip and finish
                                setTripSelected(strEview);
                            } else {
                                final AlertDialog aletDialog = new AlertDialog.Builder(TripDatabaseListActivity.this)
                                        .setTitle(getString(R.string.str_trip_exist))
                                        .setMessage(getString(R.string.str_trip_already_exist))
                                        .setPositiveButton(getString(R.string.str_use_it), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Uses the stored spelling, "Hike" in that example,
                                                // not the typed text, so the saved order and the
                                                // returned name match the file on storage.
                                                setTripSelected(getExistingTripName(strEview));
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).create();
                                aletDialog.show();
                            }
                        } else {
                            // Both buttons of this dialog only dismiss it. The name-entry dialog
                            // has already closed, so entering another name means pressing the
                            // new-trip button again.
                            final AlertDialog aletDialog = new AlertDialog.Builder(TripDatabaseListActivity.this)
                                    .setTitle(getString(R.string.invalid))
                                    .setMessage(getString(R.string.invalid_trip_name))
                                    .setPositiveButton(getString(R.string.str_retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).create();
                            aletDialog.show();
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create();
        dlg.show();
    }

    /**
     * @param checkingTrip Trip database name
     * @return Return TRUE for checking trip exist
     */
    private boolean doTripExist(String checkingTrip) {
        // Returns on the first case-insensitive match among the names from findExisting, or false
        // if none matches.
        final String[] dbsArray = BCNMapDatabase.findExisting();
        for (String tripName : dbsArray) {
            // Checking it exist, Ignore character case
            if (tripName.equalsIgnoreCase(checkingTrip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the existing trip's own spelling for a case-insensitive match, so "hike" finds
     * "Hike". With no match the input comes back unchanged; both callers reach this only after
     * doTripExist returned true.
     */
    private String getExistingTripName(String checkingTrip) {
        final String[] dbsArray = BCNMapDatabase.findExisting();
        for (String tripName : dbsArray) {
            if (tripName.equalsIgnoreCase(checkingTrip)) {
                return tripName;
            }
        }
        return checkingTrip;
    }

    /**
     * To delete selected Trip Database<br/>
     * If the '.bcn' file is deleted, its journal file is deleted too and the list is reloaded
     *
     * @param trip Selected trip name on delete
     */
    private void deleteSelectedTrip(final String trip) {
        // Trip files sit in the base folder's "data" directory as name.bcn, with a
        // name.bcn-journal beside it.
        final String BASEPATH = BCNSettings.FileBase.get();
        final String strBcn = BASEPATH + "/data/" + trip + ".bcn";
        final String strJournal = BASEPATH + "/data/" + trip + ".bcn-journal";
        final File dbFileDel = new File(strBcn);
        if (dbFileDel.exists()) {
            // The journal is removed only when the main file was deleted, so a failed delete
            // leaves both files in place.
            if (dbFileDel.delete()) {
                new File(strJournal).delete();
            }
        }
        // Runs whether or not anything was deleted. The rebuilt order in getSortedTrip keeps only
        // names still found on storage, so a deleted trip drops out of it.
        loadContent();
    }

    /**
     * Prompts for a new name for nameSelected, with the explanation text showing the current name.
     * The same validation and case-insensitive existence check as for a new trip apply, so
     * renaming "Hike" to "hike" leads to the existing-trip dialog.
     */
    private void renameSelectTrip(final String nameSelected) {
        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.new_file_entry, null);
        final EditText eview = textEntryView.findViewById(R.id.filename_edit);
        final TextView tvName = textEntryView.findViewById(R.id.new_file_explanation);
        tvName.setText(getString(R.string.rename_trip_database_explanation, nameSelected));
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.rename_trip_database).setView(textEntryView)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        final String strEview = eview.getText().toString();
                        if (strEview.length() > 0 && CharacterChecker.getINSTANCE().isValidFileName(strEview)) {
                            if (!doTripExist(strEview)) {
                                mAnalytics.sendLog("file", "trip_renamed");
                                String BASEPATH = BCNSettings.FileBase.get();
                                final String sourceBcn = BASEPATH + "/data/" + nameSelected + ".bcn";
                                final String newBcn = BASEPATH + "/data/" + strEview + ".bcn";
                                final File sourceFile = new File(sourceBcn);
                                // The journal is renamed to match only after the .bcn file has
                                // moved.
                                if (sourceFile.renameTo(new File(newBcn))) {
                                    final String sourceBcnJ = BASEPATH + "/data/" + nameSelected + ".bcn-journal";
                                    final String newBcnJ = BASEPATH + "/data/" + strEview + ".bcn-journal";
                                    final File sourceFileJ = new File(sourceBcnJ);
                                    sourceFileJ.renameTo(new File(newBcnJ));
                                    // Reloading rewrites the saved order. The old name no longer
                                    // matches a file and is dropped, and the new name is appended
                                    // last: "a#old#c" with "old" renamed to "new" becomes
                                    // "a#c#new".
                                    loadContent();
                                } else {
                                    // Failed to renamed files
                                    Toast.makeText(TripDatabaseListActivity.this, "Failed to rename trip database.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Here "Use it" selects the existing trip matching the typed name
                                // and finishes, and the trip chosen for renaming keeps its name.
                                final AlertDialog aletDialog = new AlertDialog.Builder(TripDatabaseListActivity.this)
                                        .setTitle(getString(R.string.str_trip_exist))
                                        .setMessage(getString(R.string.str_trip_already_exist))
                                        .setPositiveButton(getString(R.string.str_use_it), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                setTripSelected(getExistingTripName(strEview));
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).create();
                                aletDialog.show();
                            }
                        } else {
                            final AlertDialog aletDialog = new AlertDialog.Builder(TripDatabaseListActivity.this)
                                    .setTitle(getString(R.string.invalid))
                                    .setMessage(getString(R.string.invalid_trip_name))
                                    .setPositiveButton(getString(R.string.str_retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).create();
                            aletDialog.show();
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create();
        dlg.show();
    }

    /**
     * Sort the existing trips by the saved recent-use order, followed by trips not yet in that order
     *
     * @return Sorted trip string
     */
    private String[] getSortedTrip() {
        // This is null only when no order has ever been saved, which selects the first-run branch
        // below.
        final String[] savedSorted = getSavedSorted();
        // Source array
        String[] dbsArray = BCNMapDatabase.findExisting();
        // resolved array
        final StringBuilder result = new StringBuilder();
        final ArrayList<String> resolvedList = new ArrayList<>();
        // Prepare resolved
        if (savedSorted != null) {
            // Keeps saved names, in saved order, only when they match an existing trip exactly,
            // with case mattering. For example, saved "b#a#x" with trips a, b and c gives b, a.
            for (String savedTrip : savedSorted) {
                for (String sourceTrip : dbsArray) {
                    if (savedTrip.equals(sourceTrip)) {
                        resolvedList.add(savedTrip);
                    }
                }
            }
            if (dbsArray != null) {
                // Trips missing from the saved order go last, in findExisting order. Continuing
                // the example, c is appended to give b, a, c.
                for (String sourceTrip : dbsArray) {
                    if (!resolvedList.contains(sourceTrip)) {
                        // Adding the New created file last list
                        resolvedList.add(sourceTrip);
                    }
                }
            }
        } else {
            // In-use database first
            resolvedList.add(mInUsedDatabase.substring(mInUsedDatabase.lastIndexOf("/") + 1, mInUsedDatabase.lastIndexOf(".")));
            // The in-use name, cut from its path between the last "/" and the last "."
            // (".../data/myTrip.bcn" gives "myTrip"), is already first. The remaining trips follow
            // in findExisting order, skipping that name.
            if (dbsArray != null) {
                for (String sourceTrip : dbsArray) {
                    if (!resolvedList.contains(sourceTrip)) {
                        resolvedList.add(sourceTrip);
                    }
                }
            }
        }
        // Save sorted to PREF Array
        for (String s : resolvedList) {
            // Joins names with "#" and no trailing separator. They are recovered later with
            // split("#"), so the format relies on names containing no "#".
            if (result.length() > 0) {
                result.append("#");
            }
            result.append(s);
        }
        // The rebuilt order is written back on every load, which is how deleted or renamed trips
        // leave the saved order.
        saveSortedToPref(String.valueOf(result));
        Log.w(LOG_TAG, result.toString());
        // Returns the just-saved order re-read and split, so the list shows exactly what was
        // stored.
        return getSavedSorted();
    }

    /**
     * Builds the saved order with the selected trip moved to the front
     *
     * @param nameSelected Selected trip
     * @return Trip names joined by '#'
     */
    private String sortRecent(final String nameSelected) {
        // Puts the selected name first, then the saved names without any exact match of it, so a
        // repeated selection is not duplicated. Names that no longer exist are filtered out on the
        // next load by getSortedTrip.
        final ArrayList<String> rcsList = new ArrayList<>();
        rcsList.add(nameSelected);
        String[] savedSorted = getSavedSorted();
        if (savedSorted != null) {
            for (String trip : savedSorted) {
                if (!trip.equals(nameSelected)) {
                    rcsList.add(trip);
                }
            }
        }
        final StringBuilder result = new StringBuilder();
        for (String s : rcsList) {
            if (result.length() > 0) {
                result.append("#");
            }
            result.append(s);
        }
        return String.valueOf(result);
    }

    /**
     * Stores the whole order under "trip_sorted". commit writes synchronously, so a getSavedSorted
     * call right after it reads the new value.
     */
    private void saveSortedToPref(final String strSorted) {
        final SharedPreferences sp = getSharedPreferences(PREF_TRIPDATA_SORTING, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("trip_sorted", strSorted);
        editor.commit();
    }

    private void removeSortedOnPref(final String strSorted) {
        final ArrayList<String> rcsList = new ArrayList<>();
        String[] savedSorted = getSavedSorted();
        if (savedSorted != null) {
            for (String trip : savedSorted) {
                if (!trip.equals(strSorted)) {
                    rcsList.add(trip);
                }
            }
        }
        // Save sorted to PREF Array
        final StringBuilder result = new StringBuilder();
        for (String s : rcsList) {
            if (result.length() > 0) {
                result.append("#");
            }
            result.append(s);
        }
        saveSortedToPref(String.valueOf(result));
    }

    /**
     * Returns the order split on "#", or null when nothing was ever saved, which getSortedTrip
     * treats as a first run.
     */
    private String[] getSavedSorted() {
        final SharedPreferences prefReader = getSharedPreferences(PREF_TRIPDATA_SORTING, MODE_PRIVATE);
        final String savedSorted = prefReader.getString("trip_sorted", null);
        if (savedSorted != null) {
            return savedSorted.split("#");
        }
        return null;
    }

    /**
     * Row handlers: a row tap selects the trip and finishes. The option icon opens a popup
     * offering delete, behind a confirmation, and rename.
     */
    private final TDLRVListener mCardViewListener = new TDLRVListener() {
        @Override
        public void onItemClick(String trip, int position) {
            setTripSelected(trip);
        }

        @Override
        public void onItemOptionClicked(ImageView itemView, final String trip, int postion) {
            final PopupMenu popupMenu = new PopupMenu(TripDatabaseListActivity.this, itemView);
            popupMenu.getMenuInflater().inflate(R.menu.menu_tripdatabase_list, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int menuID = menuItem.getItemId();
                    // Returning true marks the menu item as handled; any other item returns false.
                    if (menuID == R.id.menu_item_tdl_delete) {
                        AlertDialog alertDialog = new AlertDialog.Builder(TripDatabaseListActivity.this)
                                .setTitle(getString(R.string.delete_trip))
                                .setMessage(getString(R.string.str_delete_confirmation, trip))
                                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // deleteSelectedTrip reloads the list itself after
                                        // removing the files.
                                        deleteSelectedTrip(trip);
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).create();
                        alertDialog.show();
                        return true;
                    } else if (menuID == R.id.menu_item_tdl_rename) {
                        renameSelectTrip(trip);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            popupMenu.show();
        }
    };

    /**
     * Trip database list adapter
     */
    private final class TDLRVAdapter extends RecyclerView.Adapter<TDLRVViewHolder> {
        /**
         * The order produced by getSortedTrip; adapter positions index straight into it.
         */
        private final String[] mList;
        private final TDLRVListener mListener;

        public TDLRVAdapter(String[] list, TDLRVListener listener) {
            mList = list;
            mListener = listener;
        }

        @Override
        public TDLRVViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View listRowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_trip_database_layout, parent, false);
            final TDLRVViewHolder holder = new TDLRVViewHolder(listRowView);
            // Read from each new row before any tint is applied, so it holds the layout's own
            // colors for resetting rows in onBindViewHolder.
            defaultColor = holder.tvName.getTextColors();
            return holder;
        }

        @Override
        public void onBindViewHolder(TDLRVViewHolder viewHolder, final int position) {
            final String strName = mList[position];
            // This built path is compared as a whole string with mInUsedDatabase, so a row is
            // marked as open only on an exact, character-for-character match.
            String strPath = BCNMapDatabase.SD_CARD_PATH() + "/" + mList[position] + ".bcn";
            viewHolder.tvName.setText(strName);
            // The trip named "default", in any case, gets no option icon, so it can't be deleted
            // or renamed from the list.
            if (strName.equalsIgnoreCase("default")) {
                viewHolder.imgDelete.setVisibility(View.GONE);
            } else {
                viewHolder.imgDelete.setVisibility(View.VISIBLE);
            }
            // The open trip is tinted and also loses its option icon. Other rows get the captured
            // default color back, which is needed because recycled holders may still carry the
            // tint.
            if (strPath.equals(mInUsedDatabase)) {
                viewHolder.tvName.setTextColor(ContextCompat.getColor(TripDatabaseListActivity.this, R.color.bcn_accent));
                viewHolder.imgDelete.setVisibility(View.GONE);
            } else if (defaultColor != null) {
                viewHolder.tvName.setTextColor(defaultColor);
            }
            // This icon opens the options popup with both delete and rename, not an immediate
            // delete.
            viewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onItemOptionClicked((ImageView) view, strName, position);
                }
            });
            viewHolder.relContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onItemClick(strName, position);
                }
            });
            // The last row hides its divider. Visibility is set both ways because holders are
            // recycled between positions.
            if (position == mList.length - 1) {
                viewHolder.vDivider.setVisibility(View.GONE);
            } else {
                viewHolder.vDivider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mList.length;
        }
    }

    /**
     * Holds the row views, looked up once per inflated row so binding does not search the layout
     * again.
     */
    private static class TDLRVViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgDelete;
        public RelativeLayout relContainer;
        public TextView tvName;
        private View vDivider;

        public TDLRVViewHolder(View itemView) {
            super(itemView);
            relContainer = itemView.findViewById(R.id.rel_list_tdl_container);
            tvName = itemView.findViewById(R.id.tv_list_tdl_name);
            imgDelete = itemView.findViewById(R.id.imgv_list_tdl_delete);
            vDivider = itemView.findViewById(R.id.vw_list_tdl_divider);
        }
    }

    /**
     * Callbacks from the adapter to the activity, implemented by mCardViewListener.
     */
    private interface TDLRVListener {
        /**
         * To execute the event on RecyclerView Item click on List
         *
         * @param name     Object name
         * @param position View position
         */
        void onItemClick(String name, int position);

        /**
         * To execute the event on RecyclerView List item Option base sub-click
         *
         * @param itemView The view
         * @param name     The name
         * @param position The position
         */
        void onItemOptionClicked(ImageView itemView, String name, int position);
    }

}
