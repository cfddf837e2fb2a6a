/*
 * Lets the user pick a writable storage folder, saves its path under "storage_path_preference",
 * then closes. Two lists are shown: listView1 holds the EXTERNAL_STORAGE environment variable
 * split on colons, and listView2 browses folders starting at /mnt/. getDir rebuilds listView2 on
 * each navigation, keeping item (labels) and path (full paths) as parallel lists that the click
 * listeners read by position. Tapping a folder in listView2 opens it. Long-pressing it, or tapping
 * an entry in listView1, computes free space and asks through confrim before setpre stores the
 * choice.
 */
package com.garnevik.specimen.rootstorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevik.backcountrynavigator.library.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RootstorageFileExplorer extends Activity {

    /**
     * Start folder for the browser list; onCreate opens it before attaching any listener.
     */
    private final String root = "/mnt/";
    StorageSpaceAvailable freeAvilSpace;
    LinearLayout lout;
    LinearLayout lout1;
    private ListView listView1;
    private ListView listView2;
    /**
     * Display labels for listView2: "../" or a folder name with a ":false", ":cantread" or ":true"
     * suffix. The list is replaced on every getDir call.
     */
    private List<String> item = null;
    /**
     * Entries from the EXTERNAL_STORAGE variable, shown in listView1 and read by position when
     * tapped.
     */
    ArrayList<String> lists = null;
    /**
     * Full paths matching item by index, so item.get(i) labels path.get(i).
     */
    private List<String> path = null;
    private TextView myPath;
    String storageOptions;
    private String paths;
    /**
     * Folder currently shown in listView2; onKeyDown uses it to climb up and to decide when back
     * leaves the activity.
     */
    private String prepath = "/";
    private String suggtn;
    /**
     * Position of the last short tap in listView2.
     */
    int mposition = -1;
    boolean validFolder = false;
    boolean suggOff = true;
    private Button btnChoose;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dirchooser);

        myPath = (TextView) findViewById(R.id.path1);
        btnChoose = (Button) findViewById(R.id.btnChoose);
        lout = (LinearLayout) findViewById(R.id.lout);
        listView1 = (ListView) findViewById(R.id.listView1);
        listView2 = (ListView) findViewById(R.id.listView2);

        // Null when the variable is unset; then only an alert is shown and listView1 gets no
        // adapter.
        storageOptions = System.getenv("EXTERNAL_STORAGE");
        File rootpath = Environment.getExternalStorageDirectory();
        getDir(root);
        if (storageOptions != null) {
            Log.i("EXTERNAL_STORAGE", storageOptions);
            Log.i("getExternalStorageDirectory()", "" + rootpath);
            addTOlist(storageOptions);
        } else {
            new AlertDialog.Builder(this).setTitle("External Storage Not Found").setPositiveButton("OK", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {

                }
            }).show();
        }

        // A long press selects a folder directly. A readable, writable directory opens the
        // free-space dialog, while a readable but read-only one is ignored silently. An unreadable
        // folder gets an alert, and a non-directory gets a warning about device write limits.
        listView2.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, final int position, long id) {
                final File sel = new File(path.get(position));
                if (sel.isDirectory()) {
                    if (sel.canRead()) {
                        // paths is set before confrim, whose message and OK handler both read it.
                        paths = path.get(position);
                        if (sel.canWrite()) {
                            freeAvilSpace = new StorageSpaceAvailable(paths);
                            confrim();
                        }

                    } else if (!sel.canRead()) {
                        new AlertDialog.Builder(RootstorageFileExplorer.this)
                                .setTitle(
                                        "[" + sel.getName()
                                                + "] folder can't be read!")
                                .setPositiveButton("OK",
                                        new OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        }).show();
                    }
                } else {
                    new AlertDialog.Builder(RootstorageFileExplorer.this)
                            .setTitle(
                                    "Some Devices may not allow all apps to write to certain storage volumes.")
                            .setPositiveButton("OK", new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            }).show();
                }
                return true;
            }
        });
        // Storage volumes from EXTERNAL_STORAGE go straight to confirmation if writable, with no
        // browsing.
        listView1.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                final File sel = new File(lists.get(position));
                paths = lists.get(position);
                if (sel.canWrite()) {
                    freeAvilSpace = new StorageSpaceAvailable(paths);
                    confrim();

                }

            }
        });
        // A short tap opens readable folders; an unreadable folder only shows an alert, and files
        // do nothing.
        listView2.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                final File sel = new File(path.get(position));

                mposition = position;
                if (sel.isDirectory()) {
                    if (sel.canRead()) {
                        paths = path.get(position);
                        getDir(path.get(position));
                    } else if (!sel.canRead()) {
                        new AlertDialog.Builder(RootstorageFileExplorer.this)
                                .setTitle(
                                        "[" + sel.getName()
                                                + "] folder can't be read!")
                                .setPositiveButton("OK",
                                        new OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        }).show();
                    }
                }
            }
        });

    }

    /**
     * Lists only the subdirectories of dirPath, tags each by access and sets a new adapter on
     * listView2. For example, "/mnt/" with one readable, writable subfolder sdcard gives item
     * ["../", "sdcard:true"] and path ["/", "/mnt/sdcard"], so tapping "../" opens "/".
     */
    private void getDir(String dirPath) {
        Log.i("dirPath value", dirPath);
        prepath = dirPath;
        if (!dirPath.equals(suggtn)) {
            validFolder = false;
        }
        myPath.setText(getString(R.string.location_colon) + dirPath);

        item = new ArrayList<String>();
        path = new ArrayList<String>();

        File f = new File(dirPath);
        // listFiles returns null for an unreadable or missing folder; the list then holds only
        // "../".
        File[] files = f.listFiles();

        // The root has no parent, so it gets no "../" entry.
        if (!dirPath.equals("/")) {

            item.add(("../"));
            if (f.getParent() != null) {
                path.add(f.getParent());
            }

        }

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                if (file.isDirectory()) {

                    // Unreadable gives ":false", readable but not writable gives ":cantread", and
                    // both gives ":true"; CustomAdapter turns these suffixes into colors.
                    if (!file.canRead()) {
                        item.add(file.getName() + ":false");
                        path.add(file.getPath());

                    } else if (!file.canWrite()) {
                        item.add(file.getName() + ":cantread");
                        path.add(file.getPath());
                    } else {
                        item.add(file.getName() + ":true");
                        path.add(file.getPath());

                    }
                }

            }

        }

        CustomAdapter fileList = new CustomAdapter(
                RootstorageFileExplorer.this, R.layout.list_item, item);
        listView2.setAdapter(fileList);
    }

    /**
     * Back moves to the parent of prepath, for example from "/mnt/sdcard" to "/mnt"; at "/" the
     * default handling runs. Every other key is reported as handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (prepath.equalsIgnoreCase("/")) {
                return super.onKeyDown(keyCode, event);
            } else {
                File file = new File(prepath);
                getDir(file.getParent());
            }
        }
        return true;
    }

    public void addTOlist(String text) {
        lists = new ArrayList<String>();
        // Splits on colons, so "/mnt/sdcard:/mnt/extSd" gives two entries.
        String[] a = text.split("\\:");
        for (int i = 0; i < a.length; i++) {
            lists.add(a[i]);
        }
        CustomAdapter fileList1 = new CustomAdapter(this, R.layout.suggtn_items,
                lists);
        listView1.setAdapter(fileList1);

    }

    /**
     * Stores the chosen path, commits synchronously, and finishes the activity.
     */
    public void setpre(String s) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        edit.putString("storage_path_preference", s);
        edit.commit();
        this.finish();
    }

    /**
     * Shows free space in MB from freeAvilSpace together with paths, so both must be set before
     * the call. Only OK saves through setpre; Cancel just dismisses.
     */
    public void confrim() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_menu_save)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.available_free_space, freeAvilSpace.freeSpace) + " MB  " + getString(R.string.do_you_want_to_select_, paths))
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                setpre(paths);

                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }

                        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Renders both lists with R.layout.list_item whatever layout id is passed, coloring folder
     * labels by their access suffix.
     */
    class CustomAdapter extends ArrayAdapter<String> {
        List<String> items;

        public CustomAdapter(Context con, int rid, List<String> items) {
            super(RootstorageFileExplorer.this, R.layout.list_item, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rview = convertView;
            // Inflates a view only when no recycled one is offered.
            if (rview == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                rview = inflater.inflate(R.layout.list_item, null);

            }
            TextView tv = (TextView) rview.findViewById(R.id.tv_list);
            // "/" and "../" entries are printed unchanged in white.
            if (items.get(position).equalsIgnoreCase("/")
                    || items.get(position).equalsIgnoreCase("../")) {
                tv.setTextColor(Color.WHITE);
                tv.setText(items.get(position));

            } else if (items.get(position).contains(":")) {

                // The suffix after the colon picks the color: dark gray for ":false", gray for
                // ":cantread", white otherwise. The name always gets a trailing slash.
                String[] s = items.get(position).split("\\:");
                if (s[1].equalsIgnoreCase("false")) {
                    tv.setTextColor(Color.DKGRAY);
                    tv.setText(s[0] + "/");
                } else if (s[1].equalsIgnoreCase("cantread")) {
                    tv.setTextColor(Color.GRAY);
                    tv.setText(s[0] + "/");
                } else {
                    tv.setTextColor(Color.WHITE);
                    tv.setText(s[0] + "/");
                }

            } else {
                // Entries without a colon, such as volume paths in listView1, are printed
                // unchanged in white.
                tv.setTextColor(Color.WHITE);
                tv.setText(items.get(position));
            }
            return rview;
        }
    }

}
