/*
 * Lists the logged tile downloads stored in the journal table of the Database singleton and lets
 * the user act on one of them through a context menu. populateList binds every journal row to
 * JournalAdapter, which formats each row's date, tile count, optional map package and name. A tap
 * opens the menu, and onContextItemSelected queries the table again and picks the row by its list
 * position, so both queries must return rows in the same order. Center and mark open
 * BackCountryActivity at the logged position. Delete asks for confirmation, starts CleanupService
 * for the download's tile stores, removes the journal row and rebuilds the list.
 */
package com.garnevik.backcountrynavigator.journal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.data.CleanupService;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.map.MapServerResourceFactory;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

import java.util.Date;
import java.util.StringTokenizer;

public class LoggedDownloadsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Set once in onCreate from Database.getInstance(); the list, the context menu and the delete
     * handler all query through it.
     */
    protected Database database;
    /**
     * Cursor behind the current list; populateList replaces it each time it runs.
     */
    protected Cursor cursor;
    private ListView listLog;
    /**
     * Shared by convertStringCoordinateBoxes and replaced on each call, so that method is not
     * reentrant.
     */
    private StringTokenizer token;

    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the layout inflates with the
        // selected theme.
        ThemeHelper.getInstance().setTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loggeddownload_layout);
        listLog = (ListView)this.findViewById(R.id.list_loggeddownload);
        // A tap shows the context menu instead of acting directly; the menu only exists after
        // populateList has called registerForContextMenu.
        listLog.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                view.showContextMenu();
            }
        });

        // Any failure here, such as a null action bar or a failing query, is only logged, and the
        // screen stays with an empty list.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            database = Database.getInstance();
            populateList();
        }
        catch(Exception e){
            Log.e("Logged Downloads Activity", "Error");
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The inflated items downloadLog_center, downloadLog_mark and downloadLog_delete are
        // handled in onContextItemSelected.
        inflater.inflate(R.menu.downloadlog, menu);

    }

    public void populateList(){
        // Runs a fresh query on every call, so calling it again after a delete shows the current
        // table.
        cursor = this.database.getAllJournals();
        cursor.moveToPosition(0);
        String[] from = {"eventTime", "numberOfTiles", "name"};
        int[] to = {R.id.dateTV, R.id.actionTV, R.id.nameTV};
        // The activity then deactivates and closes this cursor along with its own lifecycle.
        startManagingCursor(cursor);
        // The from/to mapping is passed on, but JournalAdapter.getView fills the three TextViews
        // itself.
        JournalAdapter journal = new JournalAdapter(this, R.layout.journal_row, cursor, from, to);
        listLog.setAdapter(journal);
        // After this, long presses and showContextMenu calls on rows open the downloadlog menu.
        registerForContextMenu(listLog);
    }

    /**
     * Binds each row by moving its own cursor reference to the row's position and reading the
     * columns directly.
     */
    class JournalAdapter extends SimpleCursorAdapter{

        Cursor cursor = null;
        public JournalAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to) {
            // The superclass receives layout 0 because getView never calls super and inflates
            // journal_row itself.
            super(context, 0, c, from, to);
            cursor = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // Recycled rows are reused and only new rows are inflated.
            View row = convertView;
            if(row == null){
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.journal_row, null);
            }
            // Every row shares one cursor, so it must be repositioned before any column is read.
            cursor.moveToPosition(position);
            long time = cursor.getLong(cursor.getColumnIndex("eventTime"));
            String numofTiles = cursor.getString(cursor.getColumnIndex("numberOfTiles"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            boolean serverPackage = false;
            // The layer column holds either a server name or "server=package". For "X=Y", server
            // becomes "Y" and the row shows a map-package line; without "=", only the tile count
            // is shown.
            String server = cursor.getString(cursor.getColumnIndex("layer"));
            if(server.contains("=")){
                server = server.substring(server.indexOf("=")+1,server.length());
                serverPackage = true;
            }

            // eventTime is read as epoch milliseconds.
            Date d = new Date();
            d.setTime(time);

            TextView dateTV = (TextView)row.findViewById(R.id.dateTV);
            // toLocaleString formats the date in the device's default locale.
            dateTV.setText(getString(R.string.download_date) + d.toLocaleString());
            TextView actionTV = (TextView)row.findViewById(R.id.actionTV);

            if(serverPackage){
                actionTV.setText(getString(R.string.str_map_package)+":"+ server+"\n"
                        +getString(R.string.downloaded_tile)+": " + numofTiles);
            }else {
                actionTV.setText(getString(R.string.downloaded_tile)+": " + numofTiles);
            }
            TextView nameTV = (TextView)row.findViewById(R.id.nameTV);
            nameTV.setText(name);
            return row;
        }
    }
    /**
     * Turns a stored bounding-box string into a flat array of doubles by treating braces,
     * brackets, spaces and commas as separators. For example, "[{1.5, 2},{3,4}]" gives {1.5, 2.0,
     * 3.0, 4.0}, and an empty string gives an empty array.
     */
    public double[] convertStringCoordinateBoxes(String foundcoordinates){
        token=new StringTokenizer(foundcoordinates, "{}[] ,");
        // The array is sized from the token count before parsing, so a failed parse leaves the
        // remaining slots at 0.0.
        double[] coords=new double[token.countTokens()];
        int i=0;
        try{
            while(token.hasMoreTokens()){
                coords[i]=Double.parseDouble(token.nextToken());
                i++;
            }

        }catch(NumberFormatException e){
            // Parsing stops at the first non-numeric token, and the partly filled array is still
            // returned.
            Log.e("LoggedDownloadsActivity", "Convert String Coordinate Boxes", e);
        }
        return coords;
    }

    /**
     * Handles the three download-log menu items for the row that was pressed. Every branch falls
     * through to the superclass return value.
     */
    public boolean onContextItemSelected(MenuItem item){

        // info.position is the row's index in the list and is used to find the same row in a new
        // query.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int itemId = item.getItemId();

        // A second managed cursor is used instead of the list's cursor. The delete listener
        // captures it and reads from it later, when the user confirms.
        final Cursor c = this.database.getAllJournals();
        startManagingCursor(c);
        c.moveToPosition(info.position);

        // These values are read before branching because every branch needs them and the delete
        // listener captures them as finals.
        final double lat = c.getDouble(c.getColumnIndex("latitude"));
        final double lon = c.getDouble(c.getColumnIndex("longitude"));
        final String bBox = c.getString(c.getColumnIndex("cboundingBox"));
        final String downloadName = c.getString(c.getColumnIndex("name"));

        if(itemId == R.id.downloadLog_center){
            int zoomLevel = c.getInt(c.getColumnIndex("zoom"));
            String layerString = c.getString(c.getColumnIndex("layer"));
            // layer[0] is the server and layer[1], if present, is the map package. For example,
            // "X=Y" sends Chosen.Server "X" and mappackage "Y", while a plain "X" sends no
            // package.
            String[] layer = layerString.split("=");

            Intent latActivity = new Intent(LoggedDownloadsActivity.this, BackCountryActivity.class);
            latActivity.putExtra("com.garnevik.backcountrynavigator.Longitude", lon);
            latActivity.putExtra("com.garnevik.backcountrynavigator.Latitude", lat);
            latActivity.putExtra("com.garnevik.backcountrynavigator.ZoomLevel", zoomLevel);
            latActivity.putExtra("Chosen.Server",layer[0]);
            if(layer.length > 1){
                latActivity.putExtra("mappackage",layer[1]);
            }
            latActivity.setAction(BackCountryActivity.OPEN_LOCATION);
            this.startActivity(latActivity);
            // Finishing removes this list from the back stack once the map is opened.
            this.finish();
        }else if(itemId == R.id.downloadLog_mark){
            int zoomLevel = c.getInt(c.getColumnIndex("zoom"));

            String layerString = c.getString(c.getColumnIndex("layer"));
            String[] layer = layerString.split("=");

            Intent markActivity = new Intent(LoggedDownloadsActivity.this, BackCountryActivity.class);
            markActivity.putExtra("com.garnevik.backcountrynavigator.Longitude", lon);
            markActivity.putExtra("com.garnevik.backcountrynavigator.Latitude", lat);
            markActivity.putExtra("com.garnevik.backcountrynavigator.ZoomLevel", zoomLevel);
            markActivity.putExtra("Chosen.Server",layer[0]);
            if(layer.length > 1){
                markActivity.putExtra("mappackage",layer[1]);
            }
            // Mark differs from center only in this extra, the download's bounding box parsed into
            // a double array.
            markActivity.putExtra("Activate.Toolbar", this.convertStringCoordinateBoxes(bBox));
            markActivity.setAction(BackCountryActivity.OPEN_LOCATION);
            this.startActivity(markActivity);
            this.finish();
        }else if(itemId == R.id.downloadLog_delete){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            String message = getString(R.string.str_delete_confirmation, downloadName);
            // Not cancelable, so only the Yes or No buttons close the dialog.
            alert.setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preference cmapstorage chooses between the shared tile cache
                        // ("maintilecache", the default) and per-layer archive databases under
                        // externalPath.
                        SharedPreferences p = LoggedDownloadsActivity.this.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);
                        String cmapstorage = p.getString("cmapstorage", "maintilecache");

                        String externalPath = BCNSettings.FileBase.get() + "/archives/" + cmapstorage;

                        // The captured cursor is still on info.position, so the row's other
                        // columns are read here when the user confirms.
                        String layerString = c.getString(c.getColumnIndex("layer"));
                        String downloadName = c.getString(c.getColumnIndex("name"));

                        final Position pos = new Position(lon,lat);

                        int start = c.getInt(c.getColumnIndex("zoom"));
                        int end = c.getInt(c.getColumnIndex("maxzoom"));

                        // _id identifies the journal row that is deleted after cleanup is started.
                        long _id = c.getLong(c.getColumnIndex("_id"));

                        // Only the server part before "=" is kept, so "X=Y" becomes "X" for the
                        // server lookups below.
                        if(layerString.contains("="))
                            layerString = layerString.substring(0, layerString.indexOf("="));
                        final double[] maxextent = LoggedDownloadsActivity.this.convertStringCoordinateBoxes(bBox);

                        // This layer maps to three fixed stores, each cleaned with resolver "GMT"
                        // from the logged zoom up to level 15.
                        if (layerString.equals("paid:accuterra")) {

                            String path1 = externalPath + "/actland.db";
                            String path2 = externalPath + "/actterrain.db";
                            String path3 = externalPath + "/actdata.db";
                            // the main tile cache holds all three layers
                            if (cmapstorage.equals("maintilecache")) {
                                // With the shared cache, all three paths become the storage name
                                // itself instead of separate .db files.
                                path3 = cmapstorage;
                                path2 = path3;
                                path1 = path2;
                            }

                            // Each store gets its own service start carrying the boxes, layer,
                            // resolver type, zoom range and path.
                            Intent actlandIntent = new Intent(LoggedDownloadsActivity.this, CleanupService.class);
                            actlandIntent.putExtra("boxes", maxextent);
                            actlandIntent.putExtra("layer", "actland");
                            actlandIntent.putExtra("resolverType", "GMT");
                            actlandIntent.putExtra("maxLevel", 15);
                            actlandIntent.putExtra("minLevel", start);
                            actlandIntent.putExtra("path", path1);
                            LoggedDownloadsActivity.this.startService(actlandIntent);

                            Intent actterrainIntent = new Intent(LoggedDownloadsActivity.this, CleanupService.class);
                            actterrainIntent.putExtra("boxes", maxextent);
                            actterrainIntent.putExtra("layer", "actterrain");
                            actterrainIntent.putExtra("resolverType", "GMT");
                            actterrainIntent.putExtra("maxLevel", 15);
                            actterrainIntent.putExtra("minLevel", start);
                            actterrainIntent.putExtra("path", path2);
                            LoggedDownloadsActivity.this.startService(actterrainIntent);

                            Intent actdataIntent = new Intent(LoggedDownloadsActivity.this, CleanupService.class);
                            actdataIntent.putExtra("boxes", maxextent);
                            actdataIntent.putExtra("layer", "actdata");
                            actdataIntent.putExtra("resolverType", "GMT");
                            actdataIntent.putExtra("maxLevel", 15);
                            actdataIntent.putExtra("minLevel", start);
                            actdataIntent.putExtra("path", path3);
                            LoggedDownloadsActivity.this.startService(actdataIntent);

                        }else {
                            MapServerResourceFactory mapResources = MapServerResourceFactory.getInstance(LoggedDownloadsActivity.this);

                            if (layerString.startsWith("combo")) {
                                // "combo:K" yields "K"; each layer name the factory returns for it
                                // is cut after its ":" to get the short server name.
                                String comboName = layerString.substring(layerString.indexOf(":") + 1, layerString.length());
                                String[] mapLayers = mapResources.getComboLayer(comboName);

                                for (String mapLayer : mapLayers) {
                                    String shortName = mapLayer.substring(mapLayer.indexOf(":") + 1, mapLayer.length());
                                    MapServer s = mapResources.getServer(shortName);
                                    // Combo layers that resolve to no server are skipped without
                                    // cleanup.
                                    if (s != null) {
                                        String path;
                                        if (cmapstorage.equals("maintilecache"))
                                            path = cmapstorage;
                                        else
                                            path = externalPath + "/" + s.getShortName() + ".db";
                                        Intent intent = new Intent(LoggedDownloadsActivity.this, CleanupService.class);
                                        intent.putExtra("boxes", maxextent);
                                        intent.putExtra("layer", s.getShortName());
                                        intent.putExtra("resolverType", s.getTileResolverType());
                                        intent.putExtra("maxLevel", s.getMaxZoom());
                                        intent.putExtra("minLevel", start);
                                        intent.putExtra("path", path);
                                        LoggedDownloadsActivity.this.startService(intent);
                                    }
                                }

                            } else {
                                // The name is tried as stored first and then with the "server:"
                                // prefix.
                                MapServer current = mapResources.getServer(layerString);
                                if (current == null)
                                    current = mapResources.getServer("server:" + layerString);
                                // If neither lookup finds a server, no cleanup starts, but the
                                // journal row is still deleted below.
                                if (current != null) {
                                    String path;
                                    if (cmapstorage.equals("maintilecache"))
                                        path = cmapstorage;
                                    else
                                        path = externalPath + "/" + current.getShortName() + ".db";

                                    Intent intent = new Intent(LoggedDownloadsActivity.this, CleanupService.class);
                                    intent.putExtra("boxes", maxextent);
                                    intent.putExtra("layer", current.getShortName());
                                    intent.putExtra("resolverType", current.getTileResolverType());
                                    intent.putExtra("maxLevel", current.getMaxZoom());
                                    intent.putExtra("minLevel", start);
                                    intent.putExtra("path", path);
                                    LoggedDownloadsActivity.this.startService(intent);
                                }
                            }

                        }
                        // startService does not wait for the cleanup, so the journal row is
                        // deleted and the list refreshed right after the services are queued.
                        try{
                            LoggedDownloadsActivity.this.database.deleteJournalEntry(_id);
                            LoggedDownloadsActivity.this.populateList();
                        }catch(SQLException e){
                            e.printStackTrace();
                        }
                    };

                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();

        }

        // For delete, this runs right after the dialog is shown; the actual deletion happens later
        // in the Yes listener.
        return super.onContextItemSelected(item);
    }

    /**
     * Behaves the same as the listener set in onCreate by opening the row's context menu.
     */
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        view.showContextMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // Navigates to the parent activity declared for this one. Every item, including
                // home, then returns false.
                NavUtils.navigateUpFromSameTask(this);
        }
        return false;
    }
}
