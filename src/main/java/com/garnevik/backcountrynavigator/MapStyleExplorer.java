/*
 * Lets the user browse folders and pick a map style XML file. Browsing starts in the folder of the
 * style path from the intent or preferences, or in Downloads when neither gives one. Each listing
 * shows non-hidden subfolders and .xml files, sorted by name ignoring case. Tapping a folder
 * refills the current adapter, while the Up, Home and External buttons build a new one through
 * loadDir. Tapping an XML file saves its name and path to preferences, opens BackCountryActivity
 * with that path and closes this screen. The myPath label both shows the current folder and is
 * read back by the Up button.
 */
package com.garnevik.backcountrynavigator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.StorageOptions;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapStyleExplorer extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private TextView myPath;
    private Button btnUp;
    private Button btnHome;

    private ListView listExplorer;

    private MapStyleAdapter mAdapter;

    /**
     * Stored as each row's tag so recycled rows reuse their looked-up views instead of searching
     * again.
     */
    public static class ViewHolder {
        public TextView tvContent;
        public ImageView imgIcon;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_explorer_main);

        //Enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView labelStorage = findViewById(R.id.tv_file_browsing);
        labelStorage.setVisibility(View.GONE);

        myPath = (TextView) findViewById(R.id.path);
        btnUp = (Button) findViewById(R.id.btn_up_folder);
        btnHome = (Button) findViewById(R.id.btn_root_folder);
        listExplorer = (ListView) findViewById(R.id.list_file_explorer);

        // Same preferences file that onItemClick writes "mapstyle_path" into, so the explorer
        // reopens where the last style was picked.
        SharedPreferences prefs = getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);
        String savePath = prefs.getString("mapstyle_path", null);

        // A path passed in the intent takes precedence over the saved one.
        Intent incoming = getIntent();
        if (incoming != null && incoming.hasExtra("map_style_path"))
            savePath = incoming.getStringExtra("map_style_path");

        File defaultFolder;
        if (savePath == null || savePath.length() == 0)
            defaultFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        else {
            // Drops the file name to get its folder, e.g. "/sdcard/Themes/alpine.xml" becomes
            // "/sdcard/Themes".
            String folder = savePath.substring(0, savePath.lastIndexOf("/"));
            defaultFolder = new File(folder);
        }
        // Creates the start folder, with any missing parents, so the first listing has a directory
        // to read.
        if (!defaultFolder.exists()) {
            defaultFolder.mkdirs();
        }

        // Must run after myPath and listExplorer are assigned, because building the adapter writes
        // the label and the list's adapter.
        loadDir(defaultFolder.getPath());

        listExplorer.setOnItemClickListener(this);
        listExplorer.setOnItemClickListener(this);
        btnUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Recovers the current folder by removing the location prefix that getDir adds to
                // the label, so both must use the same string. Example: prefix + "/sdcard/Themes"
                // gives "/sdcard/Themes", whose parent "/sdcard" is then loaded.
                String path = String.valueOf(myPath.getText());
                if (path != null) {
                    path = path.replace(getString(R.string.location_colon), "");
                    File currentDir = new File(path);
                    // At "/" there is no parent, so the button does nothing.
                    if (!currentDir.getAbsolutePath().equalsIgnoreCase("/")) {
                        loadDir(currentDir.getParent());
                    }
                }

            }
        });

        final Button btnExternal = (Button) findViewById(R.id.btn_external_folder);

        btnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadDir(StorageOptions.INTERNAL_ROOT);
                // The toast is shown only when the External button is visible, that is, when there
                // are two storages to tell apart.
                if (btnExternal.getVisibility() == View.VISIBLE)
                    Toast.makeText(MapStyleExplorer.this, "Internal Storage", Toast.LENGTH_SHORT).show();
            }
        });

        // The External button is set up only on KitKat or later and only when an external path is
        // found. Otherwise it keeps its layout visibility and has no click handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String extPath = StorageOptions.getExternalStoragePath(MapStyleExplorer.this);
            if (extPath != null) {
                btnExternal.setVisibility(View.VISIBLE);
                btnExternal.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Toast.makeText(MapStyleExplorer.this, "External Storage", Toast.LENGTH_SHORT).show();
                        loadDir(extPath);
                    }
                });
            } // There is SD Card
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Reads the record from the adapter currently attached, since loadDir replaces mAdapter.
        MapStyleAdapter.FileRecord rec = (MapStyleAdapter.FileRecord) mAdapter.getItem(position);
        File sel = new File(rec.path);
        TextView v = (TextView) view.findViewById(R.id.rowtext);
        // Folders are opened, XML files are selected, and any other file does nothing.
        if (sel.isDirectory() || !sel.getName().toLowerCase().endsWith(".xml")) {
            if (sel.isDirectory()) {
                if (sel.canRead()) {
                    // Refills the existing adapter in place rather than creating a new one through
                    // loadDir.
                    mAdapter.getDir(sel.getPath());
                } else {
                    // Show Dialog - Cannot read path
                    new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                            .setTitle("[" + sel.getName() + "] " + getString(R.string.folder_cannot_be_read))
                            .setPositiveButton(
                                    getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                        // OK only dismisses the dialog.
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Cancel Dialog
                                        }
                                    }).show();
                }
            }
        } else {
            BCNSettings.mapsForgeThemeStyleMenu.set(null);
            SharedPreferences.Editor prefs = this.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE)
                    .edit();
            prefs.putString("mapstyle_name", rec.name);
            prefs.putString("mapstyle_path", rec.path);
            // commit writes synchronously, so the new style name and path are saved before
            // BackCountryActivity starts.
            prefs.commit();

            // Passes the chosen path to BackCountryActivity under OPEN_LOCATION. finish removes
            // the explorer from the back stack.
            Intent i = new Intent();
            i.setClass(this, BackCountryActivity.class);
            i.setAction(BackCountryActivity.OPEN_LOCATION);
            i.putExtra("map_style_path", rec.path);
            startActivity(i);
            finish();
        }
    }

    /**
     * Each call builds a fresh adapter, whose constructor lists the folder and updates the path
     * label.
     */
    private void loadDir(String path) {
        mAdapter = new MapStyleAdapter(path);
        listExplorer.setAdapter(mAdapter);
    }

    /**
     * Serves the records list to the ListView. getDir replaces that list and refreshes the view.
     */
    class MapStyleAdapter extends BaseAdapter {
        /**
         * getDir fills in the name, path and directory flag, leaving uri and center null.
         */
        class FileRecord {
            FileRecord(String name, String path, Uri uri) {
                this.name = name;
                this.path = path;
                this.uri = uri;
            }

            FileRecord(String name, String path, Uri uri, Position center, boolean isDirectory) {
                this.name = name;
                this.path = path;
                this.uri = uri;
                this.center = center;
                this.isDirectory = isDirectory;
            }

            FileRecord(String name, String path, boolean isDirectory) {
                this.name = name;
                this.path = path;
                this.isDirectory = isDirectory;
            }

            String name;
            String path;
            Uri uri = null;
            Position center;
            boolean isDirectory;
        }

        private String root = "/";
        List<FileRecord> records = null;
        private LayoutInflater mLayoutInflater;
        private ColorStateList mDefaultTextColors;

        public boolean isAtlas(int position) {
            return false;
        }

        /**
         * The inflater is set before getDir runs, and getView needs it.
         */
        MapStyleAdapter(String root) {
            this.mLayoutInflater = getLayoutInflater();

            // Set home screen of Adapter to root
            getDir(root);

        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Updates the path label, lists the folder, keeps subfolders and .xml files, then sorts
         * and refreshes the view.
         */
        private void getDir(String root) {

            myPath.setText(getString(R.string.location_colon) + root);

            records = new ArrayList<FileRecord>();

            File src = new File(root);

            File[] files = src.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {

                    // Rejects only hidden folders; hidden files pass here and are filtered later
                    // by extension. For example, ".cache/" is dropped but ".night.xml" is listed.
                    return (!file.isDirectory() || !file.getName().startsWith("."));
                    // Don't list hidden folders
                }
            });

            // listFiles returns null for an unreadable folder or a non-directory, and the list
            // then stays empty.
            if (files != null) {

                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.isDirectory()) {
                        records.add(new FileRecord(file.getName(),
                                file.getPath(), null, null, true));
                    } else {
                        // The extension check ignores case, so "Alpine.XML" is kept.
                        if (file.getName().toLowerCase().endsWith(".xml")) {
                            records.add(new FileRecord(file.getName(), file.getPath(), null, null, false));
                        }
                    }
                }
            }
            // Folders and files are mixed in one name order, ignoring case. For example, "b.xml"
            // and "Alpine" sort as "Alpine", "b.xml".
            Collections.sort(records, new Comparator<FileRecord>() {

                @Override
                public int compare(FileRecord lhs, FileRecord rhs) {
                    return lhs.name.compareToIgnoreCase(rhs.name);
                }
            });
            // Needed when getDir refills an adapter the ListView already shows, as onItemClick
            // does.
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = null;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                v = mLayoutInflater.inflate(R.layout.row, null);
                holder.tvContent = (TextView) v.findViewById(R.id.rowtext);
                holder.imgIcon = (ImageView) v.findViewById(R.id.img_row_icon);
                // Captures the theme's text colors from the first inflated row, so folder rows can
                // undo the green applied to file rows when views are recycled.
                if (mDefaultTextColors == null)
                    mDefaultTextColors = holder.tvContent.getTextColors();

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            FileRecord rec = records.get(position);
            // Records named "/" and "../" get the home and up icons and labels instead of their
            // names.
            if (rec.name.equalsIgnoreCase("/")) {
                holder.imgIcon.setImageResource(R.drawable.icn_folder_home_dark);
                holder.tvContent.setText(getString(R.string.root_folder));
            } else if (rec.name.equalsIgnoreCase("../")) {
                holder.imgIcon.setImageResource(R.drawable.icn_folder_up_dark);
                holder.tvContent.setText(getString(R.string.up_folder));
            } else if (rec.isDirectory) {
                holder.imgIcon.setImageResource(ThemeHelper.getInstance().getStyleAttributeResourceId(MapStyleExplorer.this, R.attr.icon_folder));
                holder.tvContent.setText(rec.name);
                // The text view's tag holds the file path for file rows and is cleared for folder
                // rows, so a recycled view never keeps an old path.
                holder.tvContent.setTag(null);
                if (mDefaultTextColors != null)
                    holder.tvContent.setTextColor(mDefaultTextColors);
            } else {
                // The transparent image clears any folder icon left over from a recycled row.
                holder.imgIcon.setImageResource(android.R.color.transparent);
                holder.tvContent.setText(rec.name);
                holder.tvContent.setTag(rec.path);
                holder.tvContent.setTextColor(getResources().getColor(R.color.solid_green));
            }
            return v;
        }
    }
}
