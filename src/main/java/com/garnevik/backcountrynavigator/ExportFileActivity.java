/*
 * Lets the user write a trip database, or a chosen part of it, to a file, and then share it, open
 * it, or upload it as KML to a remote trip service. onCreate opens the database named in the
 * launching intent and proposes a file name. It also wires the export button and the share and
 * view panels. Export runs an ExportTask whose listener records success and refreshes the panels,
 * which read the shared fields strFileName, strFileType and exportedSuccessfull. Upload collects
 * credentials in a dialog and saves them to default preferences. It then exports a fresh KML and
 * posts it from a nested AsyncTask, whose Retrofit callback reports to retrofitServerResponse.
 */
package com.garnevik.backcountrynavigator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.garnevik.backcountrynavigator.data.BCNMapDatabase;
import com.garnevik.backcountrynavigator.data.ExportTask;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.retrofitting.RetrofitResponseCallback;
import com.garnevik.backcountrynavigator.retrofitting.XeAPIService;
import com.garnevik.backcountrynavigator.retrofitting.XeAPIServiceUtil;
import com.garnevik.backcountrynavigator.utils.CharacterChecker;
import com.garnevik.backcountrynavigator.utils.DialogHelper;
import com.garnevik.backcountrynavigator.utils.FileToUriHelper;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Activity that owns the export form and the upload dialog; all UI work happens here, while file
 * writing is delegated to ExportTask and network transfer to the nested task.
 */
@SuppressWarnings("unchecked")
public class ExportFileActivity extends AppCompatActivity {
    private EditText edFileName;
    private String strFileName;
    private TextView tvProgress;
    private TextView tvExportedPath;
    private ProgressBar progressBar;
    private Spinner spinFileType;
    private String strFileType;
    /**
     * Gates both the share and the view panels; set by the export listener, and also set to true
     * when the user declines to overwrite an existing file.
     */
    private boolean exportedSuccessfull = false;
    private BCNMapDatabase bdbase;
    private RelativeLayout relViewFile;
    private RelativeLayout relShareFile;
    /**
     * Result of the last activity lookup in enablePanels; the view panel click does nothing while
     * this is false.
     */
    private boolean isintentAvailable = false;
    /**
     * Optional record IDs from the intent, passed to every ExportTask; an empty array is turned
     * into null in exportTrip before exporting.
     */
    private long[] selectedIds = null;

    private static final String LOG_TAG = ExportFileActivity.class.getSimpleName();

    private Button btnUploadBCNavXe;
    /**
     * Name used for the upload export; it keeps the generated default and ignores later edits to
     * the file name field.
     */
    private String strFileNameBCNavXe;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme must be applied before super.onCreate and setContentView, or the inflated views
        // would not pick it up.
        ThemeHelper.getInstance().setThemeTranslucent(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_activity_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The intent extras select what to export: a database name, an optional track name and
        // optional IDs.
        selectedIds = getIntent().getLongArrayExtra("selected_ids");
        String trackName = getIntent().getStringExtra("track_name");
        ThemeHelper.getInstance().setThemeViewBackground(getApplicationContext(), findViewById(R.id.container));

        String dbName = getIntent().getStringExtra("dbname");

        // Two-digit integers with no fractions, so single-digit months and days get a leading
        // zero.
        final NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumIntegerDigits(2);
        formatter.setMaximumFractionDigits(0);
        Calendar current = Calendar.getInstance();

        // Opened once here and shared by both the manual export and the upload export.
        bdbase = BCNMapDatabase.openTrip(dbName);

        String filename = dbName;
        if (null != trackName) {
            filename = trackName;
        }
        // Calendar.MONTH counts from zero, hence the plus one; a track named Ridge on March 7
        // becomes Ridge0307, with no separator between name, month and day.
        filename += formatter.format(current.get(Calendar.MONTH) + 1);
        filename += formatter.format(current.get(Calendar.DAY_OF_MONTH));

        // Captured before the user can edit the field, so uploads always use this generated name.
        strFileNameBCNavXe = filename;


        edFileName = (EditText) findViewById(R.id.ed_export_filename);
        progressBar = (ProgressBar) findViewById(R.id.prog_export);
        tvProgress = (TextView) findViewById(R.id.tv_export_progress);
        tvExportedPath = (TextView) findViewById(R.id.tv_export_path);
        spinFileType = (Spinner) findViewById(R.id.spin_export_filetype);
        edFileName.setText(filename);

        final Button btnExport = (Button) findViewById(R.id.btn_export);

        relShareFile = (RelativeLayout) findViewById(R.id.ln_panel_export_share_file);
        relViewFile = (RelativeLayout) findViewById(R.id.ln_panel_export_view_file);
        btnUploadBCNavXe = findViewById(R.id.btn_upload_to_bcnavxe);

        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty name and a name with invalid characters both end in the same
                // invalid-name dialog below.
                strFileName = edFileName.getText().toString();

                if (strFileName.length() > 0) {
                    // check if valid file name
                    if (CharacterChecker.getINSTANCE().isValidFileName(strFileName)) {

                        progressBar.setVisibility(View.VISIBLE);
                        tvProgress.setVisibility(View.VISIBLE);
                        tvExportedPath.setVisibility(View.GONE);
                        btnExport.setEnabled(false);

                        // Only the first character of the spinner text is dropped here; the path
                        // below adds its own dot back, so an item ".gpx" would give name.gpx.
                        strFileType = (String) spinFileType.getSelectedItem();
                        strFileType = strFileType.substring(1, strFileType.length());

                        if (strFileType.equals(".kmz"))
                            strFileType = ".kml";

                        // The full output path is rebuilt the same way in the share, view and
                        // panel code, so all of them must agree on strFileName and strFileType.
                        final File file = new File(BCNMapDatabase.SD_CARD_PATH_OUT(), strFileName + "." + strFileType);

                        // check exist file or not
                        if (file.exists()) {
                            // The button stays disabled and the progress views stay visible while
                            // this dialog is open; only the negative button restores them.
                            AlertDialog ad = new AlertDialog.Builder(ExportFileActivity.this)
                                    .setTitle(ExportFileActivity.this.getString(R.string.str_overwrite))
                                    .setMessage(ExportFileActivity.this.getString(R.string.str_file_already_exist_overwrite))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // check if delete file successful
                                            if (file.delete()) {
                                                // Export runs only after the old file is gone; if
                                                // deletion fails, a toast is shown and the export
                                                // button remains disabled.
                                                exportTrip();
                                            } else { //unsuccessful delete file
                                                Toast.makeText(ExportFileActivity.this, ExportFileActivity.this.getString(R.string.str_unsuccessful_overwrite_file), Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {//no opt.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            btnExport.setEnabled(true);
                                            progressBar.setVisibility(View.GONE);
                                            tvProgress.setVisibility(View.GONE);
                                            // The existing file is treated as the exported result,
                                            // so share and view can work on it without
                                            // re-exporting.
                                            exportedSuccessfull = true;
                                            // for case re - press to export
                                            enablePanels();
                                        }
                                    }).create();
                            ad.show();
                        } else {
                            // No file at the target path, so the export runs directly without
                            // asking.
                            exportTrip(); // no file - export normal
                        }

                    } else {//file name contains invalid characters

                        // Resets the progress bar before showing the message; the export button
                        // was never disabled on this path.
                        String mssg = getString(R.string.invalid_file_name);
                        progressBar.setProgress(0);
                        alertDialog(mssg);

                    }
                } else {//no filename

                    String mssg = getString(R.string.invalid_file_name);
                    progressBar.setProgress(0);
                    alertDialog(mssg);
                }
            }
        });


        // Sharing works only after a successful export and only if the file is still on disk;
        // otherwise the tap is ignored silently.
        relShareFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (exportedSuccessfull) {
                    // Construct file name and extension
                    final File file = new File(BCNMapDatabase.SD_CARD_PATH_OUT(), strFileName + "." + strFileType);
                    if (file.exists()) {
                        // A content URI, with the read grant flag added below, lets the receiving
                        // app open a file in the app's output folder.
                        Uri fUri = FileToUriHelper.getInstance().getFileUriFromFileProvider(ExportFileActivity.this, file);

                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, fUri);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The extension picks the MIME type; any type other than kml or kmz is
                        // sent as GPX.
                        if (strFileType.equals("kml")) {
                            share.setType("application/vnd.google-earth.kml+xml");
                        } else if (strFileType.equals("kmz")) {
                            share.setType("application/vnd.google-earth.kmz");
                        } else {
                            share.setType("application/gpx+xml");
                        }

                        // On Android Q and later the intent is started directly; earlier versions
                        // wrap it in a chooser titled Share.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            startActivity(share);
                        else
                            startActivity(Intent.createChooser(share, "Share"));

                    }
                }
            }
        });

        relViewFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;

                // Requires both a successful export and at least two matching viewer activities,
                // as decided in enablePanels.
                if (isintentAvailable && exportedSuccessfull) {

                    String name = strFileName + "." + strFileType;
                    File file = new File(BCNMapDatabase.SD_CARD_PATH_OUT(), name);
                    intent = new Intent(Intent.ACTION_VIEW);

                    if (file.exists()) {
                        Uri fUri = FileToUriHelper.getInstance().getFileUriFromFileProvider(ExportFileActivity.this, file);


                        //call the Default Activity which can read the file
                        if (strFileType.equals("kml")) {
                            intent.setDataAndType(fUri, "application/vnd.google-earth.kml+xml");
                        } else if (strFileType.equals("kmz")) {
                            intent.setDataAndType(fUri, "application/vnd.google-earth.kmz");
                        } else {
                            intent.setDataAndType(fUri, "application/gpx+xml");
                        }
                        // Grants the chosen viewer temporary read access to the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);

                    }
                }
            }
        });

        // Panels start greyed out until the first export finishes.
        disableAllPanel();

        findViewById(R.id.btn_upload_to_bcnavxe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadToBCNavXe();
            }
        });

    }

    /**
     * Shows a plain message with a single OK button that only dismisses the dialog.
     */
    public void alertDialog(String mssg) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(mssg);

        alertDialog.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();

    }

    /**
     * Starts the manual export of the file named in strFileName; its results flow back through the
     * listener and into enablePanels.
     */
    private void exportTrip() {

        if (selectedIds != null) {
            if (selectedIds.length == 0)
                selectedIds = null;
        }
        // The listener runs when the task finishes, updating the success flag, the panels and the
        // shown output path, even when the export failed.
        ExportTask exportTask = new ExportTask(new ExportTask.ExportListener() {
            @Override
            public void exportFinished(Boolean success) {
                exportedSuccessfull = success;
                enablePanels();
                tvExportedPath.setVisibility(View.VISIBLE);
                tvExportedPath.setText(getString(R.string.str_output_file, BCNMapDatabase.SD_CARD_PATH_OUT() + "/" + strFileName + "." + strFileType));
            }
        }, ExportFileActivity.this, bdbase, progressBar, tvProgress, selectedIds);
        // The task receives the unstripped spinner text as the type, not strFileType.
        exportTask.execute(strFileName, spinFileType.getSelectedItem().toString());
    }

    /**
     * Restyles the share and view panels from exportedSuccessfull and the presence of the output
     * file; it does nothing if the flag is set but the file is missing.
     */
    private void enablePanels() {
        if (exportedSuccessfull) {
            String name = strFileName + "." + strFileType;
            File file = new File(BCNMapDatabase.SD_CARD_PATH_OUT(), name);
            if (file.exists()) {
                Uri fUri;
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    fUri = FileToUriHelper.getInstance().getFileUriFromFileProvider(ExportFileActivity.this, file);
                    intent.setData(fUri);
                    if (strFileType.equals("kml")) {
                        intent.setType("application/vnd.google-earth.kml+xml");
                    } else if (strFileType.equals("kmz")) {
                        intent.setType("application/vnd.google-earth.kmz");
                    } else {
                        intent.setType("application/gpx+xml");
                    }

                    // Probes installed apps with a view intent of the same type; the result gates
                    // the view panel click.
                    isintentAvailable = isIntentAvailable(this, intent);

                    if (isintentAvailable) {
                        relViewFile.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.list_custom_selector));
                    } else {
                        relViewFile.setBackgroundColor(this.getResources().getColor(R.color.bubble_background_border_color_light));
                    }
                    relShareFile.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.list_custom_selector));
                } catch (IllegalArgumentException e) {
                    // A failure while building the URI is reported to Crashlytics with its
                    // message, and the panels keep their previous style.
                    FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("Exporting successful but enabling failed." + e.getMessage()));
                }
            }
        } else {
            // A failed export greys out both panels; their listeners stay attached but check
            // exportedSuccessfull.
            disableAllPanel();
        }


    }

    /**
     * Returns true only when at least two activities resolve the intent with the default category;
     * one match or none gives false.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        @SuppressLint("WrongConstant") List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 1;
    }

    /**
     * Only changes the background colour; it does not remove listeners or reset the flags.
     */
    public void disableAllPanel() {
        relShareFile.setBackgroundColor(this.getResources().getColor(R.color.bubble_background_border_color_light));
        relViewFile.setBackgroundColor(this.getResources().getColor(R.color.bubble_background_border_color_light));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns to the parent activity declared for this one in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives upload results from the nested task; on success the string is a trip ID, on failure
     * it is a server or transport message.
     */
    private RetrofitResponseCallback retrofitServerResponse = new RetrofitResponseCallback() {
        @Override
        public void responseCallback(boolean isSuccess, String newTrialEditId) {

            if (isSuccess) {
                displaySuccessUploadDialog(newTrialEditId);
            } else {
                // The failure text is quoted and uppercased above the localized failure line, so a
                // message of timeout shows as "TIMEOUT" followed by that line.
                String responseText = "\"" + newTrialEditId.toUpperCase() + "\"";
                responseText += "\n" + getString(R.string.upload_to_bcnavxe_failed);

                AlertDialog ad = new AlertDialog.Builder(ExportFileActivity.this)
                        .setTitle(ExportFileActivity.this.getString(com.garnevik.backcountrynavigator.library.R.string.error))
                        .setMessage(responseText)
                        .setNeutralButton(ExportFileActivity.this.getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                ad.show();
            }
        }
    };

    /**
     * Shows the upload form, saves its values, exports a fresh KML under strFileNameBCNavXe and,
     * once that succeeds, starts the upload task.
     */
    private void uploadToBCNavXe() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ExportFileActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View toXeLayout = inflater.inflate(R.layout.dialog_upload_to_bcnavxe_layout, null);

        final EditText edHashId = toXeLayout.findViewById(R.id.ed_dialog_bcnavxe_hash);
        final EditText edUsername = toXeLayout.findViewById(R.id.ed_dialog_bcnavxe_username);
        final EditText edFoldername = toXeLayout.findViewById(R.id.ed_dialog_bcnavxe_folder);


        // The fields are prefilled only when all three keys are saved; a partial set leaves every
        // field empty.
        if (sharedPref.contains("bcnavxe_hash_code") && sharedPref.contains("bcnavxe_username")
                && sharedPref.contains("bcnavxe_folder")) {
            String hashId = sharedPref.getString("bcnavxe_hash_code", "");
            String username = sharedPref.getString("bcnavxe_username", "");
            String folderName = sharedPref.getString("bcnavxe_folder", "");
            // Hash and username are trimmed, but the folder name is kept as typed, both here and
            // when read back.
            edHashId.setText(hashId.trim());
            edUsername.setText(username.trim());
            edFoldername.setText(folderName);
        }

        AlertDialog dialog = new AlertDialog.Builder(ExportFileActivity.this)
                .setTitle(getString(R.string.upload_to_bcnavxe))
                .setView(toXeLayout)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.upload), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        final String hashId = String.valueOf(edHashId.getText()).trim();
                        final String username = String.valueOf(edUsername.getText()).trim();
                        final String folderName = String.valueOf(edFoldername.getText());

                        // Any empty field stops the upload with an error dialog before anything is
                        // saved.
                        if (null == hashId || hashId.isEmpty() || null == username
                                || username.isEmpty() || null == folderName || folderName.isEmpty()) {
                            DialogHelper.showDialogOk(ExportFileActivity.this, getString(R.string.str_export)
                                    , getString(R.string.upload_to_bcnavxe_error_msg));
                            return;
                        }
                        // The folder name must pass the same character check as export file names.
                        if (CharacterChecker.getINSTANCE().isValidFileName(folderName)) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("bcnavxe_hash_code", hashId);
                            editor.putString("bcnavxe_username", username);
                            editor.putString("bcnavxe_folder", folderName);
                            // The credentials are saved before the export runs, so they are stored
                            // even if the export or upload later fails.
                            editor.apply();

                            // An earlier file with the same name is removed first, so the export
                            // writes fresh content; the result of the delete is not checked.
                            final File file = new File(BCNMapDatabase.SD_CARD_PATH_OUT(), strFileNameBCNavXe + ".kml");
                            if (file.exists()) {
                                file.delete();
                            }
                            ExportTask exportTask = new ExportTask(new ExportTask.ExportListener() {
                                @Override
                                public void exportFinished(Boolean success) {
                                    if (success) {
                                        // This path must match what ExportTask wrote: the output
                                        // folder, then the generated name plus .kml.
                                        String filePath = BCNMapDatabase.SD_CARD_PATH_OUT() + "/" + strFileNameBCNavXe + ".kml";
                                        HashMap<String, String> taskParams = new HashMap<>();
                                        taskParams.put("file", filePath);
                                        taskParams.put("trekFolder", folderName);
                                        taskParams.put("trekName", strFileNameBCNavXe);
                                        taskParams.put("hash", hashId);
                                        taskParams.put("username", username);
                                        // The map keys must match those read in doInBackground;
                                        // the serial executor queues this behind other AsyncTasks
                                        // that use it.
                                        new UploadToBCNavXeTask(ExportFileActivity.this, retrofitServerResponse)
                                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, taskParams);

                                    } else {
                                        DialogHelper.showDialogOk(ExportFileActivity.this,
                                                getString(R.string.upload_to_bcnavxe),
                                                getString(R.string.upload_to_bcnavxe_failed_kml));
                                    }

                                }
                            }, ExportFileActivity.this, bdbase, progressBar, tvProgress, selectedIds);
                            // Always exports KML here, whatever type the spinner shows, using the
                            // same selected IDs and progress views as the manual export.
                            exportTask.execute(strFileNameBCNavXe, ".kml");

                        } else {
                            DialogHelper.showDialogOk(ExportFileActivity.this,
                                    getString(R.string.upload_to_bcnavxe),
                                    getString(R.string.invalid_character_folder));
                        }

                    }

                })
                .create();

        dialog.show();

    }


    /**
     * Builds a success dialog with a clickable link to the uploaded trip; if no ID was parsed,
     * tripId is empty and the link ends without one.
     */
    private void displaySuccessUploadDialog(String tripId) {
        String url = "https://trips.example/#/trip/" + tripId;
        String link = "<br/> <a href='" + url + "'> Click here to view.</a>";
        String text = getString(R.string.upload_to_bcnavxe_success) + link;
        TextView tripIdTextView = new TextView(ExportFileActivity.this);
        int padding = getResources().getDimensionPixelSize(R.dimen.bcn_border_spacing);
        tripIdTextView.setPadding(padding, padding, padding, padding);
        tripIdTextView.setMovementMethod(LinkMovementMethod.getInstance());
        tripIdTextView.setLinksClickable(true);
        // Html.fromHtml turns the anchor into a span, and the link movement method set above makes
        // it respond to taps.
        tripIdTextView.setText(Html.fromHtml(text));


        new AlertDialog.Builder(ExportFileActivity.this).setTitle(getString(R.string.upload_to_bcnavxe_success_title))
                .setView(tripIdTextView).setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Runs the upload off the main thread, holding the activity only through a weak reference so
     * it does not stay reachable after the screen is gone.
     */
    private static class UploadToBCNavXeTask extends AsyncTask<HashMap<String, String>, Void, Void> {

        private WeakReference<ExportFileActivity> mReference;
        private RetrofitResponseCallback mRetrofitResponseCallback;
        /**
         * Created in onPreExecute and dismissed from the Retrofit callback, not from
         * onPostExecute.
         */
        private ProgressDialog progressDialog;

        public UploadToBCNavXeTask(ExportFileActivity activity
                , RetrofitResponseCallback retrofitResponseCallback) {
            mReference = new WeakReference<>(activity);
            mRetrofitResponseCallback = retrofitResponseCallback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the activity for the dialog's context and strings; this runs on the main thread
            // before doInBackground.
            final ExportFileActivity context = mReference.get();
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(context.getString(R.string.uploading));
            progressDialog.setMessage(context.getString(R.string.uploading_progress));
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(HashMap<String, String>... taskParams) {

            try {
                HashMap<String, String> params = taskParams[0];
                retrofitPost(progressDialog, new File(params.get("file")), params.get("trekName")
                        , params.get("trekFolder"), params.get("hash"), params.get("username"));
            } catch (NullPointerException ex) {
                Log.e(LOG_TAG, "@NullPointerException: " + ex.getMessage());
            }
            return null;
        }

        /**
         * Enqueues the upload asynchronously, so doInBackground returns right away while the
         * request runs on Retrofit's own threads.
         */
        private void retrofitPost(final ProgressDialog progressDialog, File file, String trekName
                , String trekFolder, String hash, String username) {

            XeAPIService service = XeAPIServiceUtil.getXeAPIService();
            MultipartBody.Part filePart = prepareFilePart(file);
            MultipartBody.Part fileName = MultipartBody.Part.createFormData("file", "");
            MultipartBody.Part trekNameBody = MultipartBody.Part.createFormData("trekName", trekName);
            MultipartBody.Part trekFolderBody = MultipartBody.Part.createFormData("trekFolder", trekFolder);
            MultipartBody.Part usernameBody = MultipartBody.Part.createFormData("username", username);
            MultipartBody.Part hashBody = MultipartBody.Part.createFormData("hash", hash);

            // The parts are passed in the order file, trek name, folder, hash, username, which
            // must match the parameter order of uploadTrip.
            Call<ResponseBody> call = service.uploadTrip(filePart, trekNameBody, trekFolderBody, hashBody, usernameBody);
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    // Dismissed first, so the dialog closes whether the response is handled as
                    // success or error.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Success means an HTTP 2xx status; the trip ID is then read from
                    // payload.trip_id in the JSON body.
                    if (response.isSuccessful()) {

                        if (mRetrofitResponseCallback != null) {
                            // Stays empty if the body is missing or cannot be parsed, and success
                            // is still reported with the empty ID.
                            String tripId = "";
                            if (response.body() != null) {
                                try {
                                    // An OkHttp response body can be read only once, so the string
                                    // is read into a local before parsing.
                                    String json = response.body().string();
                                    JSONObject jObj = new JSONObject(json);
                                    jObj = jObj.getJSONObject("payload");
                                    tripId = jObj.getString("trip_id");

                                } catch (JSONException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                } catch (IOException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                            mRetrofitResponseCallback.responseCallback(true, tripId);
                        }

                    } else {

                        try {
                            // Error responses are expected to carry a JSON responseText; if
                            // reading or parsing fails, the error is only logged and recorded, and
                            // no dialog is shown.
                            String json = response.errorBody().string();
                            JSONObject jObj = new JSONObject(json);
                            String msg = (String) jObj.get("responseText");
                            mRetrofitResponseCallback.responseCallback(false, msg);
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "Retrofit-IOException: " + e.getMessage());
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "Retrofit-JSONException: " + e.getMessage());
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }

                // Called for transport failures such as no connection, where no HTTP response was
                // received; its message is passed to the callback.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    mRetrofitResponseCallback.responseCallback(false, t.getMessage());
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });

        }


        /**
         * Wraps the whole file as a form part named file, using the file's own name as the
         * uploaded filename.
         */
        private MultipartBody.Part prepareFilePart(File file) {

            // The request body streams the file from disk when the call is sent, not when the part
            // is built.
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

            Log.d("PRO", "---->>>> File Name: " + file.getName());

            return MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        }
    }


}
