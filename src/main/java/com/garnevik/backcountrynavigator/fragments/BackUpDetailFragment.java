/*
 * Backs up and restores the app's data files against one cloud account, Dropbox or Google Drive,
 * picked by the fragment arguments. onCreateView binds the views and calls init. init chooses the
 * preference keys and the CloudStorage instance that every handler shares, restores the saved
 * overwrite choice and starts a login if no token is stored. The upload and download buttons each
 * confirm with a dialog. They then restore the saved token on a worker thread, check the
 * "/bcnavdata" cloud folder, start an upload or download service and close the activity.
 * uploadData and downloadData do the transfers inline, applying the stored overwrite option to
 * each file, and must run off the UI thread.
 */
package com.garnevik.backcountrynavigator.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cloudrail.si.exceptions.AuthenticationException;
import com.cloudrail.si.exceptions.HttpException;
import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.garnevik.backcountrynavigator.cloudrailstorage.CloudRailStorageService;
import com.garnevik.backcountrynavigator.cloudrailstorage.CloudStorageDataDownload;
import com.garnevik.backcountrynavigator.cloudrailstorage.CloudStorageDataUpload;
import com.garnevik.backcountrynavigator.cloudrailstorage.CloudStorageDownloadService;
import com.garnevik.backcountrynavigator.cloudrailstorage.CloudStorageUploadService;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BackUpDetailFragment extends Fragment {
    private Button btnUpload, btnDownload;
    private TextView tvTitle;
    private ImageView imgIcon;
    private RadioGroup radioGroup;
    /**
     * Either "dropbox" or "gdrive", read from the arguments in init before any click handler can
     * run.
     */
    private String mSelectedId;
    /**
     * Created on the UI thread by uploadData or downloadData and dismissed by later posted
     * runnables, so every dismiss checks it for null first.
     */
    private ProgressDialog progressDialog;
    private CloudRailStorageService mCloudRailStorageService;
    /**
     * Per-provider keys for the saved auth token and overwrite option, set in init; they stay null
     * when the selected id is null or is neither known value.
     */
    private String mAuthPrefKey, mOverwritePrefKey;
    /**
     * Shared by the click handlers, logIn, uploadData and downloadData; its auth state is restored
     * from the saved string with loadAsString before network calls.
     */
    private CloudStorage mCloudStorage;
    private static final String LOG_TAG = BackUpDetailFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_bu_detail_layout, container, false);
        // Fetched before init, because init reads the saved token, the overwrite option and the
        // provider instances from this service.
        mCloudRailStorageService = CloudRailStorageService.getInstance(getActivity());
        btnUpload = view.findViewById(R.id.btn_bu_detail_upload);
        btnDownload = view.findViewById(R.id.btn_bu_detail_download);
        tvTitle = view.findViewById(R.id.tv_bu_detail_title);
        imgIcon = view.findViewById(R.id.img_bu_detail_icon);
        radioGroup = view.findViewById(R.id.rdg_bu_detail_overwrite);
        // Must run after the views are bound, since init sets the icon, the title and the checked
        // radio button.
        init(getArguments());
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name, cloudFolder;
                // With no provider selected, name is null and is formatted into the message as it
                // is.
                if (mSelectedId == null || mSelectedId.isEmpty()) {
                    name = null;
                    cloudFolder = null;
                } else if (mSelectedId.equalsIgnoreCase("dropbox")) {
                    name = getString(R.string.drop_box);
                    // cloudFolder only feeds the dialog text; the worker thread below always
                    // checks and creates "/bcnavdata" for both providers.
                    cloudFolder = "Bcnav";
                } else {
                    name = getString(R.string.google_drive);
                    cloudFolder = "bcnavdata";
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.upload))
                        .setMessage(getString(R.string.upload_cloud_explain, name, cloudFolder))
                        .setPositiveButton(getString(R.string.str_continue), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // CloudStorage calls block on the network, so they run on a plain
                                // thread; anything touching the UI is posted back with
                                // runOnUiThread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (mCloudRailStorageService != null) {
                                                String token = mCloudRailStorageService.getAuth(mAuthPrefKey);
                                                // The saved token is restored only when one exists;
                                                // otherwise the instance keeps whatever login state
                                                // it already has.
                                                if (token != null && !token.isEmpty()) {
                                                    mCloudStorage.loadAsString(token);
                                                }
                                                // Creates the backup folder first so the upload
                                                // service can write into it.
                                                if (!mCloudStorage.exists("/bcnavdata")) {
                                                    mCloudStorage.createFolder("/bcnavdata");
                                                }
                                                // The service learns the provider from
                                                // "selected_id"; "selected_name" is "Dropbox" only
                                                // for an exact "dropbox", and any other id gets
                                                // "Google Drive".
                                                Intent intent = new Intent(getContext(), CloudStorageUploadService.class);
                                                intent.putExtra("selected_id", mSelectedId);
                                                if (mSelectedId.equals("dropbox")) {
                                                    intent.putExtra("selected_name", "Dropbox");
                                                } else
                                                    intent.putExtra("selected_name", "Google Drive");
                                                getActivity().startService(intent);
                                                // The screen closes once the service is started, and
                                                // the transfer carries on in the service.
                                                getActivity().finish();
                                            }
                                        } catch (ParseException e) {
                                            mCloudRailStorageService.removeAuth(mAuthPrefKey);
                                            logIn();
                                        } catch (final Exception ex) {
                                            ex.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getActivity(), getString(R.string.error) + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create()
                        .show();
            }
        });
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name;
                if (mSelectedId == null || mSelectedId.isEmpty()) {
                    name = null;
                } else if (mSelectedId.equalsIgnoreCase("dropbox")) {
                    name = getString(R.string.drop_box);
                } else {
                    name = getString(R.string.google_drive);
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.download))
                        .setMessage(getString(R.string.download_cloud_explain, name))
                        .setPositiveButton(getString(R.string.str_continue), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Unlike the upload path, the token is loaded even
                                            // when none is stored.
                                            String token = mCloudRailStorageService.getAuth(mAuthPrefKey);
                                            mCloudStorage.loadAsString(token);
                                            // The download service starts only if the backup
                                            // folder exists in the cloud; otherwise a toast
                                            // explains this and the screen stays open.
                                            if (mCloudStorage.exists("/bcnavdata")) {
                                                Intent intent = new Intent(getContext(), CloudStorageDownloadService.class);
                                                intent.putExtra("selected_id", mSelectedId);
                                                if (mSelectedId.equals("dropbox")) {
                                                    intent.putExtra("selected_name", "Dropbox");
                                                } else
                                                    intent.putExtra("selected_name", "Google Drive");
                                                getActivity().startService(intent);
                                                getActivity().finish();
                                            } else
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getActivity(), getString(R.string.stored_back_up_folder_donot_exist), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                        } catch (ParseException e) {
                                            mCloudRailStorageService.removeAuth(mAuthPrefKey);
                                            logIn();
                                        } catch (HttpException ex) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            mCloudRailStorageService.removeAuth(mAuthPrefKey);
                                            logIn();
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        } catch (final Exception e) {
                                            Log.e(LOG_TAG, e.getMessage());
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getActivity(), getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }).start();

                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create()
                        .show();
            }
        });

        // Registered after init has already run, so init checking the restored button does not
        // save the option again.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 1 = always, 2 = if newer, 3 = never
                int opt;
                // Any checked id other than the three buttons falls back to option 1.
                if (checkedId == R.id.rdbtn_bu_detail_always) {
                    opt = 1;
                } else if (checkedId == R.id.rdbtn_bu_detail_if_newer) {
                    opt = 2;
                } else if (checkedId == R.id.rdbtn_bu_detail_never) {
                    opt = 3;
                } else opt = 1;
                // Saved at once under this provider's key, where init, uploadData and downloadData
                // read it back.
                mCloudRailStorageService.saveOverwrite(mOverwritePrefKey, opt);
            }
        });
        view.findViewById(R.id.btn_bu_detail_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out only forgets this provider's stored token and closes the screen.
                mCloudRailStorageService.removeAuth(mAuthPrefKey);
                getActivity().finish();
            }
        });
        return view;
    }

    /**
     * Runs the login on its own thread because login blocks until the user finishes signing in. On
     * success the serialized session is saved under mAuthPrefKey, so the handlers can restore it
     * later with loadAsString. On an auth or HTTP failure it shows the message and closes the
     * activity, and it skips the UI work if the fragment is no longer attached.
     */
    private void logIn() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    mCloudStorage.login();//waiting for user input
                    mCloudRailStorageService.saveAuth(mAuthPrefKey, mCloudStorage.saveAsString());
                } catch (final AuthenticationException ex) {
                    final String msg = ex.getMessage();
                    final FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                    });
                } catch (final HttpException ex) {
                    final FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Oops! Something went wrong. " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                    });
                }

            }
        }.start();
    }

    private void init(Bundle bundle) {
        // Reads "back_up_choosen" and the icon resource "back_up_choosen_icon" from the arguments,
        // which must not be null.
        mSelectedId = bundle.getString("back_up_choosen");
        imgIcon.setImageResource(bundle.getInt("back_up_choosen_icon"));
        // A missing "is_redirect" key counts as false.
        boolean isRedirect = bundle.containsKey("is_redirect") && bundle.getBoolean("is_redirect");
        // With no id, only the icon is set; the title, keys, storage and radio selection stay
        // untouched.
        if (mSelectedId == null)
            return;
        if (mSelectedId.equals("dropbox")) {
            mAuthPrefKey = "dropbox_auth";
            mOverwritePrefKey = "dropbox_overwrite";
            tvTitle.setText(getString(R.string.drop_box));
            mCloudStorage = mCloudRailStorageService.getDropboxService();
        } else if (mSelectedId.equals("gdrive")) {
            mAuthPrefKey = "gdrive_auth";
            mOverwritePrefKey = "gdrive_overwrite";
            tvTitle.setText(getString(R.string.google_drive));
            mCloudStorage = mCloudRailStorageService.getGoogleDriveService();
        }
        int overWrite = mCloudRailStorageService.getOverwrite(mOverwritePrefKey);
        // Assumes the group's children are ordered always, if newer, never and that the stored
        // option is 1 to 3; for example, 2 selects child index 1.
        RadioButton rdButton = (RadioButton) radioGroup.getChildAt(overWrite - 1);
        rdButton.setChecked(true);
        // A login starts automatically only when no token is saved and the screen was not opened
        // as a redirect.
        if (mCloudRailStorageService.getAuth(mAuthPrefKey) == null && !isRedirect) {
            logIn();
        }

    }

    /**
     * Uploads local data files straight through mCloudStorage. It shows a blocking progress
     * dialog, builds an upload entry for each file with an overwrite decision, uploads them one by
     * one and then reports completion. It makes blocking network calls, so it must be called from
     * a background thread.
     */
    private void uploadData() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.back_up_in_progress));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        });
        // Source folder is the app's file base plus "/data"; nothing happens after the dialog is
        // shown if that folder is missing.
        String fileBasePath = BCNSettings.FileBase.get() + "/data";
        File fileBase = new File(fileBasePath);
        if (fileBase.exists()) {
            // Only files ending in ".bcn" or ".bcn-journal" are picked up.
            File[] files = fileBase.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathName) {
                    return pathName.getName().endsWith(".bcn") || pathName.getName().endsWith(".bcn-journal");
                }
            });
            Log.i(LOG_TAG, "Preparing for Upload.....");
            ArrayList<CloudStorageDataUpload> cloudStorageDataUploads = new ArrayList<>();
            FileInputStream fileInputStream;
            // The option is read once and applies to the whole batch.
            int option = mCloudRailStorageService.getOverwrite(mOverwritePrefKey);
            boolean canUpload;
            // Every file is opened and judged before any upload begins, so all the streams are
            // open at the same time.
            for (File file : files) {
                try {
                    fileInputStream = new FileInputStream(file);
                    String path = "/bcnavdata/" + file.getName();
                    switch (option) {
                        case 1:
                            canUpload = true;
                            break;
                        case 2:
                            // For "if newer", a local file modified at 5000 against a cloud copy
                            // at 4000 gives true. A file that is not in the cloud, or any metadata
                            // error, gives false.
                            try {
                                boolean exist = mCloudStorage.exists(path);
                                if (exist) {
                                    CloudMetaData data = mCloudStorage.getMetadata(path);
                                    if (file.lastModified() > data.getModifiedAt()) {
                                        canUpload = true;
                                    } else
                                        canUpload = false;
                                } else {
                                    canUpload = false;
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, e.getMessage());
                                canUpload = false;
                            }
                            break;
                        case 3:
                            canUpload = false;
                            break;
                        default:
                            canUpload = true;
                    }
                    // canUpload is passed to upload as its overwrite flag.
                    CloudStorageDataUpload storageDataUpload = new CloudStorageDataUpload(path, fileInputStream, file.length(), canUpload);
                    cloudStorageDataUploads.add(storageDataUpload);

                } catch (FileNotFoundException e) {
                    Log.e(LOG_TAG, "Upload: " + e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });

                }
            }
            Log.i(LOG_TAG, "Start Uploading.....");
            for (CloudStorageDataUpload upload : cloudStorageDataUploads) {
                // A failure on one file is only logged, so the remaining files are still
                // attempted.
                try {
                    mCloudStorage.upload(upload.getPath(), upload.getInputStream(), upload.getSize(), upload.isOverwrite());
                } catch (Exception ex) {
                    String exp = ex.getMessage();
                    Log.e(LOG_TAG, "Uploading error: " + exp);
                }
            }
            Log.w(LOG_TAG, "Done Uploading.");
            // The dialog closes and "upload completed" is shown whether or not single uploads
            // failed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.upload_completed), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Downloads every entry of "/bcnavdata" into the local data folder, resolving clashes with
     * existing files by the stored overwrite option. It shows a progress dialog while it works and
     * finishes with a toast. Because it makes blocking network calls, it must be called from a
     * background thread.
     */
    private void downloadData() {
        String parent = BCNSettings.FileBase.get() + "/data";
        File root = new File(parent);
        if (!root.exists()) {
            // mkdir creates only the last folder level, and its result is not checked.
            root.mkdir();
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.downloading_data_in_progress));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        });
        try {
            // A null or empty listing ends with the "No data found." toast.
            List<CloudMetaData> list = mCloudStorage.getChildren("/bcnavdata");
            if (list != null && list.size() > 0) {
                ArrayList<CloudStorageDataDownload> storageData = new ArrayList<>();
                // All downloads are opened before anything is written; an entry whose download
                // fails is logged and left out.
                for (CloudMetaData data : list) {
                    try {
                        InputStream inputStream = mCloudStorage.download(data.getPath());
                        storageData.add(new CloudStorageDataDownload(inputStream, data, data.getName()));
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, ex.getMessage());
                    }
                }
                File base = new File(BCNSettings.FileBase.get() + "/data");
                // A snapshot of the local ".bcn" names is taken once and used to find free
                // numbered names; files written later in this loop are not added to it.
                String[] names = base.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".bcn")) {
                            return true;
                        } else
                            return false;
                    }
                });
                File file;
                for (CloudStorageDataDownload storageData1 : storageData) {
                    String fileName = storageData1.getFileName();
                    file = new File(parent + "/" + fileName);
                    // A clash with an existing local file is decided by the overwrite option, read
                    // again for each file.
                    if (file.exists()) {
                        int option = mCloudRailStorageService.getOverwrite(mOverwritePrefKey);
                        switch (option) {
                            // Always: the local file is deleted and replaced by the cloud copy.
                            case 1:
                                file.delete();
                                break;
                            case 2:
                                // If newer: a cloud copy newer than the local file replaces it.
                                // Otherwise the local file stays and the cloud copy gets a
                                // numbered name, such as "track.bcn" becoming "track_1.bcn".
                                if (storageData1.getCloudMetaData().getModifiedAt() > file.lastModified()) {
                                    file.delete();
                                } else {
                                    String newName = appendNumberOnData(names, fileName);
                                    file = new File(parent + "/" + newName);
                                    fileName = newName;
                                }
                                break;
                            // Never: the local file is kept and the cloud copy always goes under a
                            // numbered name.
                            case 3:
                                String newName = appendNumberOnData(names, fileName);
                                file = new File(parent + "/" + newName);
                                fileName = newName;
                                break;
                        }
                        // Rebuilds the target from the final fileName. For an option outside 1 to
                        // 3 this is the original path, which FileOutputStream truncates and
                        // overwrites.
                        file = new File(parent + "/" + fileName);
                        writeToFile(file, storageData1);
                    } else {
                        // With no clash, the file is written under its cloud name.
                        writeToFile(file, storageData1);
                    }
                }
                // Completion is reported even if individual writes failed, since writeToFile only
                // logs its errors.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        Toast.makeText(getActivity(), getString(R.string.download_completed), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        Toast.makeText(getActivity(), "No data found.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (final Exception ex) {
            Log.e(LOG_TAG, ex.getMessage());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.error) + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Copies the downloaded stream into the file in 1024-byte chunks and closes both streams in
     * finally. Errors are logged and recorded rather than thrown, so a failure midway leaves any
     * bytes already written in place.
     */
    private void writeToFile(File file, CloudStorageDataDownload cloudStorageDataUpload) {
        InputStream inputStream = cloudStorageDataUpload.getInputStream();
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            int read = 0;
            byte[] bytes = new byte[1024];

            // read returns -1 at end of stream, which ends the loop.
            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }
            Log.w(LOG_TAG, "Writing File Successful " + file.getName());
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Downloading: " + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Downloading Finally: " + e.getMessage());
            }
        }

    }


    /**
     * Inserts "_i" before the last dot until the name is not in names. Each try builds on the
     * previous result, so "a.bcn" becomes "a_1.bcn", and if that is taken, "a_1_2.bcn".
     */
    private String appendNumberOnData(String[] names, String fileName) {
        int i = 1;
        boolean has = true;
        while (has) {
            // fileName must contain a dot; with none, lastIndexOf gives -1 and substring throws.
            int dotIndex = fileName.lastIndexOf(".");
            String part1 = fileName.substring(0, dotIndex);
            int dotIndex2 = fileName.lastIndexOf(".");
            String part2 = fileName.substring(dotIndex2, fileName.length());
            fileName = part1 + "_" + i + part2;
            has = hasDuplicate(names, fileName);
            i++;
        }
        return fileName;
    }


    /**
     * Case-sensitive linear scan that returns true on the first exact match.
     */
    private boolean hasDuplicate(String[] names, String fileName) {
        for (String name : names) {
            if (name.equals(fileName)) {
                return true;
            }
        }
        return false;
    }
}
