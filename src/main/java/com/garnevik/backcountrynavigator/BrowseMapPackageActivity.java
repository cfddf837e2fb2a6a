/*
 * Lists the subfolders of the archives directory under the file base as map packages in a grid,
 * each with a readable size, and returns the tapped package name in the "mappackage" extra before
 * finishing. getMapPackage builds the [name, size] rows using getFolderSize and
 * convertBytesToKiloBytes. AdapterTwoLine shows the rows and wires each row's delete icon to
 * deleteDialog. deleteDialog checks the "cmapstorage" preference for the package in use, then
 * calls deleteSource, which removes files recursively and drops the row. The adapter holds the
 * same list object as arrList, so removing a row keeps grid positions and arrList indices aligned.
 */
package com.garnevik.backcountrynavigator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.data.MapPackageTrackerDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * BrowseMapPackageActivity - Activity that handles browsing available local map resources.
 */
public class BrowseMapPackageActivity extends AppCompatActivity {
    /**
     * Caches a row's three views in the row's tag so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView txtName;
        public TextView txtSize;
        public ImageView imgBtnDelete;
    }

    private ListView list;
    private TextView tvMsg;
    private GridView gridView;
    /**
     * Each row is a two-element array: [0] is the entry name and [1] is the formatted size. The
     * adapter shares this same list.
     */
    private ArrayList<String[]> arrList = new ArrayList<String[]>();
    private String prevDir = null;
    /**
     * Read when deleting to learn which package is in use, via "cmapstorage" with the default
     * "maintilecache".
     */
    private SharedPreferences preferences;
    /**
     * Appended to the file base to form the archive root; it is also used to rebuild each entry's
     * full path.
     */
    private static final String ARCHIVES = "/archives/";
    /**
     * Overwritten with the full path of the entry whose delete icon was last tapped.
     */
    private String mPath = "maintilecache";
    private int result = 0;
    /**
     * Accepts directories only, so the main listing shows package folders and no loose files.
     */
    FileFilter filterDir = new FileFilter() {

        @Override
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            return false;
        }
    };
    /**
     * Accepts regular files whose names do not end in ".sqlite", so tracker databases are left out
     * of listings and size totals.
     */
    FileFilter filterDB = new FileFilter() {

        @Override
        public boolean accept(File f) {
            if (f.isFile() && !f.getName().endsWith(".sqlite"))
                return true;
            else
                return false;
        }
    };
    /**
     * Holds the name of the file being deleted, first with and then without its extension.
     */
    private String mapSourceName = null;
    private boolean isNo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setThemeTranslucent(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_browse_map_package);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeHelper.getInstance().setThemeViewBackground(getApplicationContext(),
                findViewById(R.id.container));

        String archiveDir = BCNSettings.FileBase.get() + ARCHIVES;
        preferences = getSharedPreferences(
                "com.critermap.backcountrynavigator.MapPreferences", MODE_PRIVATE);
        list = (ListView) findViewById(R.id.list_mappackage);
        gridView = (GridView) findViewById(R.id.grid_mappackage);
        tvMsg = (TextView) findViewById(R.id.tv_mappackage_msg);
        // Lists directories only and adds no "../" entry.
        arrList = getMapPackage(archiveDir, true, false);


        if (arrList == null || arrList.size() == 0) {
            tvMsg.setVisibility(View.VISIBLE);
        }
        AdapterTwoLine adapter = new AdapterTwoLine(arrList);
        // With no packages, a non-cancelable dialog with a single OK button is also shown on top
        // of the empty-list message.
        if (adapter.getCount() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.download_map))
                    .setCancelable(false)
                    .setMessage(
                            getString(R.string.download_map_message))
                    .setNeutralButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
        }
        gridView.setAdapter(adapter);
        // The tapped position indexes arrList directly, which holds only because the adapter
        // shares that list.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int index,
                                    long arg3) {
                Intent intent = new Intent();
                intent.putExtra("mappackage", arrList.get(index)[0]);
                setResult(RESULT_OK, intent);
                finish();


            }

        });

    }


    /**
     * Returns [name, size] rows for the entries of sdCard, creating that directory first if
     * missing (mkdir creates only the last level). dirFilter picks filterDir or filterDB, and
     * isParent prepends a "../" row with an empty size. Folder sizes are read from the file base +
     * ARCHIVES + name, not from sdCard.
     */
    private ArrayList<String[]> getMapPackage(String sdCard, boolean dirFilter, boolean isParent) {
        File tmpSource = new File(sdCard);
        File[] listFile;
        if (!tmpSource.exists()) {
            tmpSource.mkdir();
        }
        // dirFilter
        if (dirFilter) {
            listFile = tmpSource.listFiles(filterDir);
        } else {
            listFile = tmpSource.listFiles(filterDB);

        }
        ArrayList<String[]> arrEntries = new ArrayList<String[]>();

        /**
         * Adding parent dir, not in use yet !*
         */
        if (isParent) {
            arrEntries.add(new String[]{"../", ""});
        }


        // listFiles returns null when the path is not a readable directory; the result is then
        // empty, or holds just "../".
        if (listFile != null) {
            String uri;
            for (File file : listFile) {
                uri = BCNSettings.FileBase.get() + ARCHIVES + file.getName();
                arrEntries.add(new String[]{
                        file.getName(),
                        (file.isFile()) ? convertBytesToKiloBytes(file.length(), true) : getFolderSize(uri)
                });
            }
        }
        return arrEntries;
    }


    /**
     * Sums only the direct non-.sqlite files of dir and does not descend into subfolders. For
     * example, files of 600000 and 500000 bytes give 1100000, which is "1.1 MB".
     */
    private String getFolderSize(String dir) {
        File file = new File(dir);
        long size = 0;
        File[] listFile = file.listFiles(filterDB);
        for (File f : listFile) {
            size += f.length();

        }


        return convertBytesToKiloBytes(size, true);
    }

    //adapter
    class AdapterTwoLine extends BaseAdapter {

        private ArrayList<String[]> strList = new ArrayList<String[]>();
        /**
         * Passed to deleteDialog as its dir argument.
         */
        private String archivePath = null;
        private LayoutInflater lInflate = null;


        public AdapterTwoLine(ArrayList<String[]> strLst) {
            this.strList = strLst;
            lInflate = (LayoutInflater) BrowseMapPackageActivity.this.getSystemService(BrowseMapPackageActivity.this.LAYOUT_INFLATER_SERVICE);
            archivePath = BCNSettings.FileBase.get() + ARCHIVES;

        }

        @Override
        public int getCount() {
            return this.strList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.strList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; clicks and deletes go by position instead.
            return 0;
        }

        /**
         * Removes from the shared list, so arrList shrinks too. The caller must then call
         * notifyDataSetChanged.
         */
        public void removeItem(int index) {
            strList.remove(index);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            String hold;

            // Inflates a row only when there is no recycled view; otherwise it reuses the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = lInflate.inflate(R.layout.item_map_package, null);
                viewHolder = new ViewHolder();
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.text1);
                viewHolder.txtSize = (TextView) convertView.findViewById(R.id.text2);
                viewHolder.imgBtnDelete = (ImageView) convertView.findViewById(R.id.btn_delete_package);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final String packageName;
            hold = strList.get(position)[0];
            // The shown name drops everything from the first dot, so "alps.v2.zip" shows as
            // "alps"; "../" is kept whole.
            if (!hold.equals("../") && hold.contains(".")) {
                hold = hold.substring(0, hold.indexOf("."));
            }
            viewHolder.txtName.setText(hold);
            viewHolder.txtSize.setText(strList.get(position)[1]);
            // The delete path below is built from the full entry name, not from this trimmed name.
            packageName = strList.get(position)[0];
            // The listener is set on every bind so a recycled view deletes the entry now at this
            // position, not the one it first showed.
            viewHolder.imgBtnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Rebuilds the same path that getMapPackage used for this entry.
                    mPath = BCNSettings.FileBase.get() + ARCHIVES + packageName;
                    File file = new File(mPath);
                    deleteDialog(file, AdapterTwoLine.this.archivePath, true, false, AdapterTwoLine.this, position);

                }

            });


            return convertView;
        }

    }

    /**
     * Formats a byte count in base 1000 with prefixes kMGTPE when si is true, or in base 1024 with
     * Ki, Mi and so on when it is false. Values below the base print as plain bytes, e.g. "999 B".
     * String.format uses the default locale, so the decimal separator can vary.
     */
    private String convertBytesToKiloBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of the base not above bytes. For example, 2500000 with si gives
        // a ratio of about 6.4 / 3 = 2.13, so exp is 2, the prefix is 'M' and the result is "2.5
        // MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }


    /**
     * Asks for confirmation and deletes the given map source file or map package folder.
     */
    private void deleteDialog(final File file, final String dir, boolean isSub, boolean isRoot, final Adapter adapter, final int index) {

        // Only the Yes button acts; No just closes the dialog. Files and folders take separate
        // branches below.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String sName = preferences.getString("cmapstorage", "maintilecache");
                            // For a file, mpkName is the text after dir's last slash, and the
                            // tracker is dir/<mpkName>Tracker.sqlite. For example,
                            // ".../archives/alps" gives ".../archives/alps/alpsTracker.sqlite".
                            if (file.isFile()) {
                                int slash = dir.lastIndexOf("/");
                                String mpkName = dir.substring(slash + 1, dir.length());
                                MapPackageTrackerDatabase mptDB = MapPackageTrackerDatabase.getInstance(dir + "/" + mpkName + "Tracker.sqlite");
                                mapSourceName = file.getName();
                                String shortName = mptDB.getAllShortName().get(0);
                                // Keeps the text after the first colon of the first short name, so
                                // "x:topo" gives "topo".
                                String fromPrefs = shortName.substring(shortName.indexOf(":") + 1, shortName.length());
                                // Strips the extension at the last dot, so "topo.ext" becomes
                                // "topo", to compare it with the short name.
                                mapSourceName = mapSourceName.substring(0, mapSourceName.lastIndexOf("."));
                                if (!mpkName.equals(sName)) {
                                    // In this branch only the tracker entry is removed; the file
                                    // on disk is left as is.
                                    mptDB.deleteMapSource(String.valueOf(mptDB.getMapSourceByKey(mapSourceName)));

                                } else {
                                    if (fromPrefs.equals(mapSourceName)) {
                                        new android.app.AlertDialog.Builder(BrowseMapPackageActivity.this)
                                                .setMessage(getString(R.string.str_cantdeleted_mapsource))
                                                .setCancelable(true)
                                                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        dialog.dismiss();

                                                    }
                                                }).create().show();
                                        // Leaves the Yes handler so nothing after it runs for this
                                        // file.
                                        return;
                                    } else {
                                        mptDB.deleteMapSource(String.valueOf(mptDB.getMapSourceByKey(mapSourceName)));

                                    }

                                }


                            }
                            // A folder that matches the in-use package needs a second
                            // confirmation; any other folder is deleted at once.
                            if (file.isDirectory()) {
                                if (sName.equals(file.getName())) {
                                    new android.app.AlertDialog.Builder(BrowseMapPackageActivity.this)
                                            .setMessage(getString(R.string.map_package_is_in_use_))
                                            .setCancelable(true)
                                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    try {
                                                        // Yes on the in-use warning still deletes the
                                                        // package.
                                                        deleteSource(file, adapter, index);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }


                                                }
                                            }).setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();

                                        }
                                    }).create().show();

                                } else {
                                    deleteSource(file, adapter, index);

                                }

                            }
                        } catch (IOException e) {
                            // Deletion failures are only logged; the row stays in the grid.
                            Log.e(BrowseMapPackageActivity.class.getSimpleName(), e.getMessage());
                        }

                    }

                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                .setTitle(getString(R.string.ctx_list_delete))
                .setMessage(getString(R.string.str_custommapsource_msgdelete) + " " + file.getName() + " ?");

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. The children's
     * results are ignored, so the return value reports only whether the top entry itself was
     * removed.
     */
    private boolean delete(File file) throws IOException {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * On success, sets result to RESULT_OK and removes row idx from the grid. adapter must be an
     * AdapterTwoLine, and idx must still match the row that was tapped.
     */
    private boolean deleteSource(File file, Adapter adapter, int idx) throws IOException {
        boolean isDelete = delete(file);
        if (isDelete) {
            result = RESULT_OK;
            AdapterTwoLine adapterLine = (AdapterTwoLine) adapter;
            adapterLine.removeItem(idx);
            adapterLine.notifyDataSetChanged();

        }
        return isDelete;
    }


    /**
     * Makes the app icon work like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;

        }
        // Other menu items are left to default handling.
        return false;
    }

    /**
     * TODO Defunct
     * <p>
     * Merges the entries of a package's tracker.sqlite into its own tracker database.
     */
    private void combineMapPackageTracker(String mp) {
        String mapPackage = BCNSettings.FileBase.get() + ARCHIVES + mp;

        // The main tile cache has no per-package tracker to merge into, so it is skipped.
        if (!mp.equals("maintilecache")) {
            String mpTracker = mapPackage + "/" + mp + "Tracker.sqlite";
            String tracker = mapPackage + "/" + "tracker.sqlite";
            // trackerFile is the generic tracker.sqlite. It is the source of the merge and is
            // deleted afterwards.
            File trackerFile = new File(tracker);
            File mpTrackerFile = new File(mpTracker);

            // The merge runs only when both databases exist on disk.
            if (trackerFile.exists() && mpTrackerFile.exists()) {
                MapPackageTrackerDatabase tkrDB = MapPackageTrackerDatabase.getInstance(tracker);

                ArrayList<HashMap<String, String>> list = tkrDB.getAllData();
                MapPackageTrackerDatabase trackerDB = MapPackageTrackerDatabase.getInstance(mpTracker);
                // Copies each row's key, display name and coordinates. A lat or lon value that is
                // not numeric makes Float.parseFloat throw.
                for (int idx = 0; idx < list.size(); idx++) {
                    HashMap<String, String> mapRst = new HashMap<String, String>();
                    mapRst = list.get(idx);
                    trackerDB.insertMP(mapRst.get("mkey"), mapRst.get("mdname"), Float.parseFloat(mapRst.get("lat")), Float.parseFloat(mapRst.get("lon")));

                }
                trackerFile.delete();

            }

        }


    }


}
