/*
 * Lets the user import a GPX, KML, KMZ or LOC file into a map database, either the current map, an
 * existing one or a newly named one. onCreate reads the launching intent's data and MIME type,
 * fills in the target choices and the new-map name, and pre-selects the file format when it can be
 * detected. Pressing start runs startImport, which opens or creates the chosen database, hands the
 * file, database name and format to ImportService, and closes the screen. Along the way it
 * requests storage permission on newer Android versions, shows the import help screen on first
 * use, and stores folder access grants after a file is picked.
 */
package com.garnevik.backcountrynavigator;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.data.FileImporter;
import com.garnevik.backcountrynavigator.data.ImportService;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.DialogHelper;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;
import com.garnevik.backcountrynavigator.utils.StorageSAFHelper;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Objects;

public class ImportActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSION_WRITE_EXT_STORAGE = 1;
    /**
     * Path of the current map, read from the "DbFile" preference. It is null when no map is open,
     * and in that case the "current" choice is hidden.
     */
    String mDbFileName;
    /**
     * Import source as a string, taken from the intent's data string or from a picked file path.
     * startImport does nothing without it, passes it to ImportService as "Data", and getFileFormat
     * reads its extension.
     */
    String mImportFileName;
    EditText mNewDbFile;
    Spinner mSpinnerDbChoices;
    RadioGroup radioGroup;
    Button startButton;
    ProgressBar mBar;
    /**
     * Database opened by startImport. It stays set between presses of start and is cleared only
     * when the format turns out to be unknown.
     */
    BCNMapDatabase bdb = null;
    /**
     * Name or path of the database the import targets. It is sent to ImportService as "DBName" and
     * to the main screen under DBFILENAME_EXTRA.
     */
    String mDbFileUsed=null;
    /**
     * Name of a new trip this screen has already created. If start is pressed again with the same
     * name, that trip is opened instead of being created a second time.
     */
    private String mNewTripCreated;
    private RadioGroup rdGrpFileType;
    private String mType;
    public static final String DBFILENAME_EXTRA="com.garnevik.backcountrynavigator.DbFile";
    private EditText edPath;
    Uri mDataToImport;
    String mAction;

    /**
     * Hides the "unidentified file" notice as soon as the user checks any format button.
     * setUIFileFormat attaches it to the four format buttons.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            TextView unidentifiedView = (TextView) findViewById(R.id.tv_import_unidentified_file);
            if(isChecked) {
                if (unidentifiedView.getVisibility() == View.VISIBLE) {
                    unidentifiedView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // uses it.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_activity);
        // On API 23 and later, storage permission is granted at runtime, so it is requested here.
        // Earlier levels grant it at install time.
        if (Build.VERSION.SDK_INT > 22)
            permissionWriteExtStorage();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The storage root comes from settings and defaults to the external storage directory.
        // FileBase then becomes root plus "/bcnav", so "/sdcard" gives "/sdcard/bcnav".
        String rootDir = prefs.getString("storage_path_preference", Environment.getExternalStorageDirectory().toString());
        BCNSettings.FileBase.set(rootDir + "/bcnav");

        radioGroup = (RadioGroup) findViewById(R.id.radio_import_choice);
        startButton = (Button) findViewById(R.id.btn_import_start);
        rdGrpFileType = (RadioGroup) findViewById(R.id.rdgrp_import_file_type);
        edPath = (EditText) findViewById(R.id.import_from_url);
        EditText currentDbField = (EditText) findViewById(R.id.import_current_db);
        mBar =  (ProgressBar) findViewById(R.id.pb_import_progress);
        mNewDbFile = (EditText) findViewById(R.id.import_new_db);
        mSpinnerDbChoices = (Spinner) findViewById(R.id.import_spinner_existing);

        // The action, data string, MIME type and data URI are all captured here. The path field
        // shows the raw data string so the user can see what will be imported.
        Intent mIntent = getIntent();
        if (mIntent != null){
            mAction = mIntent.getAction();
            mImportFileName = mIntent.getDataString();
            mType = mIntent.getType();
            Log.i("ImportActivity","Type " + mType);
            Log.i("ImportActivity","File Name " + mImportFileName);
            mDataToImport = mIntent.getData();
            edPath.setText(mImportFileName);
        }

        // Check for current DB, and add that
        SharedPreferences prefs1 = this.getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", MODE_PRIVATE);
        String dbFile = null;
        String comparemap=null;
        dbFile = prefs1.getString("DbFile",null);
        mDbFileName=dbFile;

        // If we have a current DB, show it; otherwise hide that choice
        if(mDbFileName!=null) {
            currentDbField.setText(mDbFileName);
        } else {
            currentDbField.setVisibility(View.GONE);
            findViewById(R.id.import_into_current_choice).setVisibility(View.GONE);
        }
        if (dbFile != null) {
            // Reduces the current map path to its bare name so it matches the spinner entries. For
            // example, "/maps/Trail.bcn" becomes "Trail".
            comparemap = new File(dbFile).getName();
            if (comparemap.endsWith(".bcn"))
                comparemap = comparemap.replace(".bcn","");
        }

        // Get a list of existing maps
        final String[] existingMaps = BCNMapDatabase.findExisting();
        // Create an arraylist for the adapter
        ArrayList<String> spinnerArray = new ArrayList<String>();
       // Because the current map name goes first, it is the spinner's default selection.
       if (comparemap!=null)
        spinnerArray.add(comparemap);
        // Add each map to the array
        for (String s : existingMaps)
            spinnerArray.add(s);


        // Create an adapter for the map list
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerDbChoices.setAdapter(spinnerArrayAdapter);
        // Picking any map from the spinner switches the target radio group to "existing", so
        // startImport reads the spinner.
        mSpinnerDbChoices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting an existing map picks the "existing" choice
                radioGroup.check(R.id.import_into_existing_choice);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Focusing the new map name picks the "new" choice
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    radioGroup.check(R.id.import_into_new_choice);
            }
        };

        // Focusing the name field selects the "new" choice, so typing a name is enough to target a
        // new map.
        mNewDbFile.setOnFocusChangeListener(focusListener);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImport();
            }
        });

        View imgbtn_import_browse_file = this.findViewById(R.id.imgbtn_import_browse_file);
        imgbtn_import_browse_file.setVisibility(View.GONE);
        // Prefills the new map name with the file name minus its extension, e.g. "/docs/Trail.gpx"
        // gives "Trail". Without intent data it is left empty; a path without an extension gives
        // its whole last segment.
        getFileName();

        // The format buttons are preset only when the intent carried data. Otherwise they stay
        // unchecked and freely clickable.
        if(mIntent!=null && mIntent.getData() != null) {
            setUIFileFormat();
        }

        // Help runs only on a fresh start, not after a state restore, because onSaveInstanceState
        // sets "helpshowed". It also runs only when not disabled in settings. isFirstCheck then
        // checks whether this screen's help has been seen.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("helpshowed"))
        if (!prefs.getBoolean("disable_help_screen", false))  isFirstCheck();

    }


    /**
     * Resolves the target database from the checked choice, then the format from the format radio
     * group. Only when both are known does it start ImportService and finish. If no choice is
     * checked, or the chosen one gives a null database, it returns without importing.
     */
    void startImport() {
        int checkedId = radioGroup.getCheckedRadioButtonId();
        // The "current" choice uses the full path from preferences. The other two choices use a
        // bare map name.
        if (checkedId == R.id.import_into_current_choice){ // CURRENT
            if (mDbFileName!=null){
                mDbFileUsed = mDbFileName;
                bdb = BCNMapDatabase.openTrip(mDbFileName);
            }
        }else if (checkedId == R.id.import_into_existing_choice){ // EXISTING
            // Pick a name and open it
            String dbname = (String)mSpinnerDbChoices.getSelectedItem();
            if (dbname != null) {
                mDbFileUsed = dbname;
                bdb = BCNMapDatabase.openTrip(dbname);
            }
        }else if (checkedId == R.id.import_into_new_choice){ // NEW
            // Pick a name and open it, notify if it already exists
            String newloc = mNewDbFile.getText().toString();
            if ((newloc!=null) && (newloc.length()>0)) {
                mDbFileUsed = newloc;
                // Example: the user types "Hike", so the first press calls newTrip("Hike") and
                // records the name. If that import stops at an unknown format, the next press with
                // "Hike" calls openTrip("Hike") instead.
                bdb = newloc.equals(mNewTripCreated) ? BCNMapDatabase.openTrip(newloc) : BCNMapDatabase.newTrip(newloc);
                if (bdb != null)
                    mNewTripCreated = newloc;
                // A null result from opening or creating the trip is reported with the "trip
                // exists" message. The method then returns at the bdb check below.
                if (bdb == null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            ImportActivity.this).setCancelable(false)
                            .setMessage(getString(R.string.str_trip_exist))
                            .setNeutralButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();

                    alertDialog.show();
                }
            }
        }
        if (bdb == null)
            return; // no db to operate on
        if (mImportFileName==null)
            return; // No data?

        // The format comes only from the radio group, which setUIFileFormat may already have
        // checked. If no button is checked, type stays null and the unknown-format path runs.
        String type = null;
        int rdb_check = rdGrpFileType.getCheckedRadioButtonId();
        if (rdb_check == R.id.rdbtn_import_gpx) {
            type = "gpx";
        } else if (rdb_check == R.id.rdbtn_import_kml) {
            type = "kml";
        } else if (rdb_check == R.id.rdbtn_import_kmz) {
            type = "kmz";
        } else if (rdb_check == R.id.rdbtn_import_loc) {
            type = "loc";
        }

        if (type!=null) {
            // The extras "Data", "DBName" and "Format" carry everything the service needs. The
            // activity finishes right after handing off.
            Intent serviceIntent = new Intent(this, ImportService.class);
            serviceIntent.putExtra("Data", mImportFileName);
            serviceIntent.putExtra("DBName",mDbFileUsed);
            serviceIntent.putExtra("Format",type);

            startService(serviceIntent);
            finish();
        }else{

            // Records the failing file name and MIME type to Crashlytics and clears bdb. The user
            // then sees the unknown-format dialog and can pick a format by hand.
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to import: " + mImportFileName + " : "+ mType));
            // type null, unknown format
            bdb = null;

            AlertDialog alertDialog = new AlertDialog.Builder(ImportActivity.this)
                    .setTitle(getString(R.string.unknown_format))
                    .setMessage(getString(R.string.unknown_format_msg))
                    .setNeutralButton(getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            alertDialog.show();
        }

    }

    /**
     * Find out if this is a file format we currently know about
     * @return Format if it's a known format.
     */
    private String getFileFormat(){
        if( mType == null || mType.equals("*/*")){
            // File is * -- passed to us in some odd way
            if( mImportFileName.toLowerCase().endsWith(".gpx"))
                mType="application/gpx";
            if( mImportFileName.toLowerCase().endsWith(".loc"))
                mType="application/xml-loc";
            if( mImportFileName.toLowerCase().endsWith(".kml"))
                mType="application/kml";
            if( mImportFileName.toLowerCase().endsWith(".kmz"))
                mType="application/kmz";
        }

        // Maps both the short MIME types set above and the registered ones to the four format
        // names. Any other type falls through to the extension check.
        if( mType != null){
            if( mType.equals("application/gpx") || mType.equals("application/gpx+xml") ){
                return "gpx";
            }else if( mType.equals("application/xml-loc") ) {
                return "loc";
            }else if( mType.equals("application/kml") ||
                    mType.equals("application/vnd.google-earth.kml+xml") ) {
                return "kml";
            }else if( mType.equals("application/kmz") ||
                    mType.equals("application/vnd.google-earth.kmz"  )) {
                return "kmz";
            }
        }
        // We haven't figured it out, lets try some other way.
        String type = null;
        // Used when the type is set but unrecognised. For example, "text/xml" on "track.gpx" still
        // gives "gpx". If no extension matches, the method returns null.
        if( mImportFileName.toLowerCase().endsWith(".gpx"))
            type = "gpx";
        if( mImportFileName.toLowerCase().endsWith(".loc"))
            type = "loc";
        if( mImportFileName.toLowerCase().endsWith(".kml"))
            type = "kml";
        if( mImportFileName.toLowerCase().endsWith(".kmz"))
            type = "kmz";

        return type;
    }


    /**
     * A detected format is checked and locked. An unknown format unlocks the buttons and shows the
     * notice, which the shared listener hides once the user picks one.
     */
    private void setUIFileFormat(){
        RadioButton rdbtnImportGpx = (RadioButton) findViewById(R.id.rdbtn_import_gpx);
        RadioButton rdbtnImportKml = (RadioButton) findViewById(R.id.rdbtn_import_kml);
        RadioButton rdbtnImportKmz= (RadioButton) findViewById(R.id.rdbtn_import_kmz);
        RadioButton rdbtnImportLoc = (RadioButton) findViewById(R.id.rdbtn_import_loc);
        rdbtnImportGpx.setOnCheckedChangeListener(onCheckedChangeListener);
        rdbtnImportKml.setOnCheckedChangeListener(onCheckedChangeListener);
        rdbtnImportKmz.setOnCheckedChangeListener(onCheckedChangeListener);
        rdbtnImportLoc.setOnCheckedChangeListener(onCheckedChangeListener);

        TextView unidentifiedView = (TextView) findViewById(R.id.tv_import_unidentified_file);

        String fileFormat = getFileFormat();

            if( fileFormat!=null){
                // file format is known, no need to prompt for it
                unidentifiedView.setVisibility(View.GONE);
                // Making the buttons unclickable stops the user from overriding a format the code
                // has detected.
                rdbtnImportGpx.setClickable(false);
                rdbtnImportKml.setClickable(false);
                rdbtnImportKmz.setClickable(false);
                rdbtnImportLoc.setClickable(false);

                // Checking a button here also fires the shared listener. That is harmless because
                // the notice was already hidden above.
                if(fileFormat.equals("gpx"))
                    rdbtnImportGpx.setChecked(true);
                else if(fileFormat.equals("kml"))
                    rdbtnImportKml.setChecked(true);
                else if(fileFormat.equals("kmz"))
                    rdbtnImportKmz.setChecked(true);
                else if(fileFormat.equals("loc"))
                    rdbtnImportLoc.setChecked(true);
            }else{
                // file format is not known, show the unknown TextView
                rdbtnImportGpx.setClickable(true);
                rdbtnImportKml.setClickable(true);
                rdbtnImportKmz.setClickable(true);
                rdbtnImportLoc.setClickable(true);
                unidentifiedView.setVisibility(View.VISIBLE);
            }
    }


    private InputStream OpenHttpConnection(String UniformResourceLocator)
            throws IOException {
        InputStream in = null;
        int response = -1;

        URL url = new URL(UniformResourceLocator);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not an HTTP connection");

        try {
            HttpURLConnection httpConnection = (HttpURLConnection) conn;
            httpConnection.setAllowUserInteraction(false);
            httpConnection.setInstanceFollowRedirects(true);
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            response = httpConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConnection.getInputStream();
            }
        } catch (Exception ex) {
            throw new IOException("Error connecting");
        }
        return in;
    }

    /**
     * Opens the main screen on the imported database. A null importer does nothing and leaves this
     * screen open.
     */
    void finishImport(FileImporter importer) {
        if( importer != null) {
            Intent intent = new Intent();
            intent.setClass(this, BackCountryActivity.class);
            intent.setAction(BackCountryActivity.OPEN_DATABASE);
            intent.putExtra(DBFILENAME_EXTRA, mDbFileUsed);
            // If the file was bounded, center on it
            if( importer.bounded ) {
                intent.putExtra("com.garnevik.backcountrynavigator.Longitude",
                        (importer.minlon + importer.maxlon) / 2);
                intent.putExtra("com.garnevik.backcountrynavigator.Latitude",
                        (importer.minlat + importer.maxlat) / 2);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Inflates a menu whose only entry is help.
        inflater.inflate(R.menu.menu_help_only, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        super.onOptionsItemSelected(item);
        // Opens this screen's help page with request code 10005. It returns false whatever item
        // was chosen.
        if(item.getItemId() == R.id.menu_help)
            HelpActivityLauncher.launchHelp(this,new String[]{"help_import"}, 10005);

        return false;
    }


    /**
     * Launches help only when the "help_import" flag in "help_preference" is still false.
     */
    private void isFirstCheck(){
        SharedPreferences settings= getSharedPreferences("help_preference", MODE_PRIVATE);
        boolean hasShown= settings.getBoolean("help_import",false);
        if (!hasShown){
            HelpActivityLauncher.launchHelp(this,new String[]{"help_import"}, 10005);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks help as handled so that a recreated activity, for example after rotation, does not
        // launch it again.
        outState.putBoolean("helpshowed",true);
    }

    private void permissionWriteExtStorage(){
        // Requests only when not already granted. The answer comes back to
        // onRequestPermissionsResult with code 1.
        if(ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXT_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_PERMISSION_WRITE_EXT_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission.WRITE_EXTERNAL_STORAGE )){
                    AlertDialog alertDialog =new AlertDialog.Builder(ImportActivity.this)
                            .setTitle(getString(R.string.permission_denied))
                            .setCancelable(false)
                            .setMessage(getString(R.string.permission_storage_explanation))
                            .setNegativeButton(getString(R.string.im_sure),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            finish();
                                            Intent goToSettings = new Intent();
                                            goToSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", ImportActivity.this.getPackageName(), null);
                                            goToSettings.setData(uri);
                                            ImportActivity.this.startActivity(goToSettings);
                                        }
                                    })
                            .setPositiveButton(getString(R.string.retry),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            permissionWriteExtStorage();
                                        }
                                    }).create();
                    alertDialog.show();
                }else {
                    // If no rationale is to be shown, the request can no longer be shown again. So
                    // the screen closes and the app settings page opens directly.
                    finish();
                    Intent goToSettings = new Intent();
                    goToSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    goToSettings.setData(uri);
                    startActivity(goToSettings);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BROWSE_FILE_REQUEST_CODE carries a picked file. OPEN_DOCUMENT_REQUEST_CODE, handled
        // below, carries a storage access grant for the folder of the path in edPath.
        if (requestCode == StorageSAFHelper.BROWSE_FILE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Uri path = data.getData();
            String pathString = path.getPath();
            Log.i("BCN", "---->>>> URI: " + path.toString());
            Log.d("BCN", "---->>>> PATH: " + pathString);

            // Only GPX, KML and KMZ are accepted here, and only with an all-lowercase or
            // all-uppercase suffix. ".loc" and mixed case such as ".Gpx" fall to the else branch.
            if (pathString.endsWith(".gpx") || pathString.endsWith(".kml") || pathString.endsWith(".kmz") || pathString.endsWith(".GPX" ) || pathString.endsWith(".KML") || pathString.endsWith(".KMZ")) {
                edPath.setText(pathString);
                mImportFileName = pathString;
                // Takes the text between the last "/" and the last "." as the new map name. For
                // example, "/storage/maps/Ridge.gpx" gives "Ridge". The suffix check above
                // guarantees that a dot exists.
                mNewDbFile.setText(pathString.substring(pathString.lastIndexOf("/") + 1, mImportFileName.lastIndexOf(".")));
                setUIFileFormat();
                // Uses the parent folder, for example "/storage/maps". If no stored grant exists
                // for it, access is requested, and the answer returns as
                // OPEN_DOCUMENT_REQUEST_CODE.
                String folderPath = pathString.substring(0, pathString.lastIndexOf("/"));
                String uriPermissions = StorageSAFHelper.findStoragePermissionByPath(getApplicationContext(), folderPath);
                if (uriPermissions == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    StorageSAFHelper.askStorageExportPermission(this, path);
                }
            } else {
                // For other URIs on Lollipop and later, the full URI string is shown in the path
                // field when it resolves to a document. Older versions show an invalid-path
                // dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    boolean isDoc = DocumentsContract.isDocumentUri(this, path);
                    String docId = DocumentsContract.getDocumentId(path);

                    DocumentFile documentFile = DocumentFile.fromSingleUri(this, path);
                    Log.e("BCN", "---->>>> IS DOCUMENT URI: " + isDoc + "\t" + "ID : " + docId);
                    if (documentFile != null) {

                        edPath.setText(path.toString());
                        if (path.toString().startsWith("content:")) {

                        }
                    }
                } else {
                    DialogHelper.showDialogOk(ImportActivity.this, getString(R.string.import_activity_name), getString(R.string.invalid_path));
                }
            }
        }
        if (requestCode == StorageSAFHelper.OPEN_DOCUMENT_REQUEST_CODE && resultCode == RESULT_OK) {
            // Rebuilds the folder from the path field, so "/storage/maps/Ridge.gpx" gives
            // "/storage/maps". The helper stores the returned grant for that folder.
            String filePath = String.valueOf(edPath.getText());
            if (!filePath.isEmpty()) {
                String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
                StorageSAFHelper.onStorageActivityResult(this, folderPath, data);
            }
        }
    }

    private void getFileName(){
        if (this.mDataToImport == null)
            return;
        String filePath=  Objects.requireNonNull(String.valueOf(this.mDataToImport.getPath()));
        int start = filePath.lastIndexOf("/") + 1;
        int dot = filePath.lastIndexOf(".");
        // Comparing the two indexes also handles dots in folder names. For example,
        // "/my.maps/Trail" has its last dot before the last segment, so the name is "Trail".
        String fileName = dot < start ? filePath.substring(start) : filePath.substring(start, dot);
        mNewDbFile.setText(fileName);
    }
}
