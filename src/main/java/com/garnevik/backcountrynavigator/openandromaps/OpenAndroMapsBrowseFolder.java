/*
 * Lets the user walk the device's directory tree, pick a folder and hand its path back to the
 * calling screen as the "save_to_oam" result extra. The field mSaveToPath is the shared current
 * directory. Every navigation action (tapping a row, back, root, or creating a folder) sets it and
 * then calls loadDir, which asks getDir for the sorted non-hidden subdirectories, binds them
 * through BrowseFolderCAdapter and echoes the path into tvPath. Selecting reads that echoed path
 * back from tvPath, saves it as the previous choice and finishes with RESULT_OK, while the up
 * arrow finishes with RESULT_CANCELED.
 */
package com.garnevik.backcountrynavigator.openandromaps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.CharacterChecker;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OpenAndroMapsBrowseFolder extends AppCompatActivity {
    /**
     * Immutable row model: display name, absolute path, and the number of non-hidden
     * subdirectories found inside that directory.
     */
    public class DirRecord {
        private String mName, mPath;
        private int mCount;

        public DirRecord(String name, String path, int count) {
            mName = name;
            mPath = path;
            mCount = count;
        }

        public String getName() {
            return mName;
        }

        public String getPath() {
            return mPath;
        }

        public int getCount() {
            return mCount;
        }
    }

    private ListView lvDir;
    private TextView tvPath;
    private SharedPreferences mPref;
    /**
     * Current directory being shown. It is rewritten by every navigation handler and by getDir
     * itself, so tvPath always mirrors it after loadDir.
     */
    private String mSaveToPath;

    /**
     * Preference key for the last folder confirmed with the select button. onCreate reads the same
     * literal string as a fallback start directory.
     */
    public static final String PREVIOUS_FOLDER_SELECTED_KEY = "prev_folder_selected_oam";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_openandromaps_browsefolder_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPref =
                getSharedPreferences(
                        "com.critermap.backcountrynavigator.MapPreferences", MODE_PRIVATE);

        // A stored save-to path wins outright and is used as-is without checking that it exists.
        // Only when it is absent does the previous-selection fallback apply.
        String checkOam = mPref.getString("openandromaps_saveto_path", null);

        if (checkOam == null) {
            checkOam = BCNSettings.FileBase.get();
            checkOam += "/atlases";
            // Falls back to FileBase + "/atlases" when no folder was ever selected. For example, a
            // base of "/sdcard/bcn" yields "/sdcard/bcn/atlases".
            String savePathPref = mPref.getString("prev_folder_selected_oam", checkOam);
            File oam = new File(savePathPref);
            if (!oam.exists()) {
                // mkdir creates only the last path level, and its result is ignored, so the
                // browser may open on a path that does not exist. getDir then returns an empty
                // list.
                oam.mkdir();
            }

            checkOam = oam.getAbsolutePath();
        }

        mSaveToPath = checkOam;

        lvDir = (ListView) findViewById(R.id.lv_openandromaps_dir);
        tvPath = (TextView) findViewById(R.id.tv_openandromaps_path);

        lvDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are DirRecords from the adapter, so tapping descends into that
                // subdirectory's absolute path.
                DirRecord dr = (DirRecord) parent.getAdapter().getItem(position);
                mSaveToPath = dr.getPath();
                loadDir();
            }
        });

        loadDir();

        Button imgbtnBack = (Button) findViewById(R.id.imgbtn_openandromaps_back_folder);
        imgbtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the filesystem root there is no parent to move to, so the click does nothing.
                // Any other absolute path has a parent.
                if (!mSaveToPath.equalsIgnoreCase("/")) {
                    File d = new File(mSaveToPath);
                    mSaveToPath = d.getParent();
                    loadDir();
                }
            }
        });

        Button imgbtnRoot = (Button) findViewById(R.id.imgbtn_openandromaps_root_folder);
        imgbtnRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to the filesystem root. Listing it depends on what the platform
                // lets the app read.
                mSaveToPath = "/";
                loadDir();
            }
        });

        Button imgbtnNewFolder = (Button) findViewById(R.id.imgbtn_openandromaps_new_folder);
        imgbtnNewFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText edFolderName = new EditText(OpenAndroMapsBrowseFolder.this);
                edFolderName.setText(getString(R.string.new_folder));

                AlertDialog.Builder alertDialog =
                        new AlertDialog.Builder(OpenAndroMapsBrowseFolder.this);
                alertDialog.setTitle(getString(R.string.new_folder));

                alertDialog
                        .setView(edFolderName)
                        .setPositiveButton(
                                getString(R.string.str_create),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        // The parent for the new folder comes from the displayed
                                        // path, which loadDir keeps equal to mSaveToPath.
                                        String mPath = tvPath.getText().toString();
                                        String mName = String.valueOf(edFolderName.getText());

                                        // Names rejected by CharacterChecker never reach the
                                        // filesystem and only produce a toast.
                                        if (CharacterChecker.getINSTANCE()
                                                .isValidFileName(mName)) {
                                            File folder = new File(mPath + "/" + mName);

                                            // A missing folder is created and entered. An existing
                                            // one is entered anyway, with a notice, so the user
                                            // still ends up inside the named folder.
                                            if (!folder.exists()) {
                                                if (folder.mkdir()) {
                                                    mSaveToPath = folder.getAbsolutePath();
                                                    loadDir();
                                                    toastMessage("New folder created.");
                                                } else {
                                                    toastMessage("Unable to create new folder.");
                                                }
                                            } else {
                                                mSaveToPath = folder.getAbsolutePath();
                                                loadDir();
                                                toastMessage(getString(R.string.folder_exist));
                                            }
                                        } else {
                                            toastMessage(
                                                    getString(R.string.invalid_file_name));
                                        }
                                    }
                                })
                        .setNegativeButton(
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create()
                        .show();
            }
        });

        Button btnSelectFolder = (Button) findViewById(R.id.btn_openandromaps_select_folder);
        btnSelectFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned path is whatever tvPath shows, that is, the directory currently
                // being browsed rather than a highlighted row.
                String selectedPath = tvPath.getText().toString();

                SharedPreferences.Editor prefsEditor = mPref.edit();
                prefsEditor.putString(PREVIOUS_FOLDER_SELECTED_KEY, selectedPath);
                // commit writes synchronously, so the stored choice is in place before finish ends
                // the activity.
                prefsEditor.commit();

                Intent retData = new Intent();
                retData.putExtra("save_to_oam", selectedPath);

                setResult(RESULT_OK, retData);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the action-bar home arrow is handled: it cancels without saving a selection. The
        // method returns false in every case.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
        }
        return false;
    }

    /**
     * Lists the immediate child directories of dirPath as DirRecords sorted by name, and also
     * makes dirPath the current directory. A path that does not exist yields an empty list.
     */
    private ArrayList<DirRecord> getDir(String dirPath) {
        mSaveToPath = dirPath;
        ArrayList<DirRecord> result = new ArrayList<DirRecord>();
        File f = new File(dirPath);

        if (f.exists()) {
            File[] files =
                    f.listFiles(
                            new FileFilter() {
                                @Override
                                public boolean accept(File file) {
                                    // Keeps every entry that is not a regular file and whose name
                                    // does not start with a dot, so hidden folders such as
                                    // ".cache" are left out.
                                    return !file.isFile()
                                            && !file.getName().startsWith(".");
                                }
                            });

            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Counts only the child's non-hidden subdirectories, not its files. A folder
                    // holding 3 subfolders and 5 files is shown as "3 dir".
                    File[] children =
                            file.listFiles(
                                    new FileFilter() {
                                        @Override
                                        public boolean accept(File f) {
                                            return f.isDirectory()
                                                    && !f.getName()
                                                            .startsWith(".");
                                        }
                                    });

                    // listFiles returns null when the child cannot be listed, for example when it
                    // is unreadable. Such entries are dropped from the list rather than shown with
                    // a zero count.
                    if (children != null) {
                        result.add(
                                new DirRecord(
                                        file.getName(),
                                        file.getAbsolutePath(),
                                        children.length));
                    }
                }
            }
        }

        // Sorting compares lower-cased names, so "beta" and "Alpha" come out as "Alpha", "beta"
        // instead of uppercase-first order.
        Collections.sort(
                result,
                new Comparator<DirRecord>() {
                    @Override
                    public int compare(DirRecord obj1, DirRecord obj2) {
                        return obj1.getName()
                                .toLowerCase()
                                .compareTo(obj2.getName().toLowerCase());
                    }
                });

        return result;
    }

    /**
     * Rebuilds the list from scratch on each navigation: it creates a new adapter over a fresh
     * getDir result, then updates the path label.
     */
    private void loadDir() {
        ArrayList<DirRecord> dir = getDir(mSaveToPath);

        BrowseFolderCAdapter adapter = new BrowseFolderCAdapter(dir);
        lvDir.setAdapter(adapter);
        tvPath.setText(mSaveToPath);
    }

    /**
     * Adapter over a fixed snapshot of DirRecords. A directory change replaces the whole adapter
     * instead of mutating mList.
     */
    private class BrowseFolderCAdapter extends BaseAdapter {
        ArrayList<DirRecord> mList;
        LayoutInflater mLayoutInflater;

        public BrowseFolderCAdapter(ArrayList<DirRecord> list) {
            mList = list;
            mLayoutInflater =
                    (LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, which is enough because each adapter instance's list
            // never changes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHandler viewHandler;

            // A view recycled by the ListView already carries its ViewHandler in its tag. Only
            // freshly inflated rows look up their TextViews.
            if (view == null) {
                viewHandler = new ViewHandler();
                view =
                        mLayoutInflater.inflate(
                                R.layout.itemlist_openandromaps_dir_layout, null);
                viewHandler.tvName = (TextView) view.findViewById(R.id.tv_folder_name);
                viewHandler.tvCount = (TextView) view.findViewById(R.id.tv_file_count);
                view.setTag(viewHandler);
            } else {
                viewHandler = (ViewHandler) view.getTag();
            }

            DirRecord dirRecord = mList.get(i);
            viewHandler.tvName.setText(dirRecord.getName());
            // Shows the subdirectory count computed in getDir, suffixed with "dir".
            viewHandler.tvCount.setText(dirRecord.getCount() + " dir");

            return view;
        }
    }

    /**
     * Holder cached in each row view's tag so that recycled rows can be rebound without repeated
     * view lookups.
     */
    private static class ViewHandler {
        public ImageView imgIcon;
        public TextView tvName;
        public TextView tvCount;
    }

    /**
     * Shows a short toast, used for the outcomes of folder creation and name validation.
     */
    private void toastMessage(String status) {
        Toast toast = Toast.makeText(this, status, Toast.LENGTH_SHORT);
        toast.show();
    }
}
