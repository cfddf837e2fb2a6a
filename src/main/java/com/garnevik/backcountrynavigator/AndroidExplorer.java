/*
 * Lets the user pick a file by walking folders: onCreate shows a starting folder, and each tap
 * either descends through showFolder or finishes the activity with the tapped file's URI as the
 * result. showFolder is the only place rows are built; each call makes a fresh row list and a new
 * adapter, so taps always refer to the folder on screen.
 */
package com.garnevik.backcountrynavigator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.customadapter.AndroidExplorerAdapter;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A file browser: lists a folder (the intent's data path, else the app's folder) with "/" for the
 * root and "../" for the parent, folders ending in "/". Tapping a folder opens it; tapping a file
 * returns it as the result's data (a file:// URI).
 */
public class AndroidExplorer extends AppCompatActivity {

    /**
     * One row: a file name, or a folder name ending in "/".
     */
    public static class FileExplore {
        private final String name;
        private final File file;

        FileExplore(String name, File file) {
            this.name = name;
            this.file = file;
        }

        public String getName() {
            return name;
        }
    }

    private ListView mListView;
    private TextView mTvPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the layout is inflated
        // with it.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_explorer);
        mTvPath = (TextView) findViewById(R.id.tv_explorer_path);
        mListView = (ListView) findViewById(R.id.lv_explorer_files);
        Uri data = getIntent().getData();
        File start = data != null && data.getPath() != null ? new File(data.getPath()) : new File(BCNSettings.FileBase.get());
        // A start path that is missing or is a plain file falls back to the root folder.
        showFolder(start.isDirectory() ? start : new File("/"));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because showFolder's adapter is built only from FileExplore rows.
                FileExplore item = (FileExplore) parent.getItemAtPosition(position);
                if (item.file.isDirectory()) {
                    showFolder(item.file);
                } else {
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(item.file)));
                    finish();
                }
            }
        });
    }

    private void showFolder(File folder) {
        mTvPath.setText(folder.getAbsolutePath());
        ArrayList<FileExplore> list = new ArrayList<>();
        File parent = folder.getParentFile();
        // At the root getParentFile returns null, so the "/" and "../" rows are left out there;
        // for /sdcard, "../" leads to "/".
        if (parent != null) {
            list.add(new FileExplore("/", new File("/")));
            list.add(new FileExplore("../", parent));
        }
        // listFiles returns null for an unreadable folder, which then shows only the navigation
        // rows.
        File[] files = folder.listFiles();
        if (files != null) {
            // File compares by path, so two passes over one sorted array list folders first, then
            // files, each alphabetically; entries that are neither are skipped.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory())
                    list.add(new FileExplore(f.getName() + "/", f));
            }
            for (File f : files) {
                if (f.isFile())
                    list.add(new FileExplore(f.getName(), f));
            }
        }
        mListView.setAdapter(new AndroidExplorerAdapter(this, list));
    }
}
