/*
 * Supplies place search suggestions to the platform search framework as a read-only content
 * provider. query takes the typed text from the first selection argument and asks the Database
 * singleton for matching GeoName entries. Each match becomes one MatrixCursor row built by
 * newCursorRow. When the database is absent or nothing matches, a single message row is returned
 * instead. Insert, update and delete all throw, and getType accepts only the suggestion path.
 */
package com.garnevik.specimen.places;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import com.garnevik.backcountrynavigator.library.R;

import java.util.ArrayList;

public class PlacesSuggestionProvider extends ContentProvider {
    public final static String AUTHORITY = "com.garnevik.backcountrynavigator.license.PlacesSuggestionProvider";
    /**
     * Column order must match the array built by newCursorRow, because MatrixCursor rows are
     * positional.
     */
    private static final String[] COLUMN_NAMES = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID
    };
    private static final int SEARCH_SUGGEST = 0;
    private static UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Maps AUTHORITY plus the suggestion query path to SEARCH_SUGGEST so getType can recognize
        // it; every other URI matches NO_MATCH.
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(@NonNull Uri uri) {
        if (uriMatcher.match(uri) == SEARCH_SUGGEST) {
            return SearchManager.SUGGEST_MIME_TYPE;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The typed text arrives in selectionArgs[0] rather than in the URI path.
        String query = selectionArgs[0];
        MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES);
        // With no database instance, one row with error and uninstall-demo text is returned, using
        // coordinates 0,0.
        if (Database.getInstance() == null) {
            cursor.addRow(newCursorRow("0", getContext().getString(R.string.ERROR), getContext().getString(R.string.UNINSTALL_DEMO), 0, 0));
            return cursor;
        }
        ArrayList<GeoName> placeSuggestions = Database.getInstance().getPlaces(query);
        if (placeSuggestions.size() > 0) {
            // Row ids are the list positions as strings, so three matches get the ids "0", "1" and
            // "2".
            for (int i = 0; i < placeSuggestions.size(); i++) {
                // The second line reads admin code, a comma, then country code, for example "03,
                // NO".
                String secondLine = placeSuggestions.get(i).getAdminCode1() + ", ";
                secondLine += placeSuggestions.get(i).getCountryCode();
                cursor.addRow(newCursorRow("" + i, placeSuggestions.get(i).getName(), secondLine,
                        placeSuggestions.get(i).getLatitude(), placeSuggestions.get(i).getLongitude()));
            }
        } else
            cursor.addRow(newCursorRow("0", getContext().getString(R.string.not_available), getContext().getString(R.string.download_places), 0, 0));
        return cursor;

    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private Object[] newCursorRow(String id, String line1, String line2, double latitude, double longitude) {
        return new String[]{
                id,
                line1,
                line2,
                line1 + "@" + latitude + "," + longitude, // custom field for lat/lon
                SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT,
        };
    }
}
