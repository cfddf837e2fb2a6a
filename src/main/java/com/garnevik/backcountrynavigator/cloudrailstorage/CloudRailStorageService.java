package com.garnevik.backcountrynavigator.cloudrailstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import localcloud.LocalFolderCloudStorage;

/**
 * The app's cloud storage: one provider each for Dropbox ("dropbox") and Google Drive ("gdrive"),
 * their saved logins and overwrite options (1 always, 2 if newer, 3 never) in the preferences,
 * and the backup and restore of the trip databases (FileBase/data/*.bcn) to and from the
 * provider's /bcnavdata folder.
 */
public class CloudRailStorageService {

    private static final String LOG_TAG = CloudRailStorageService.class.getSimpleName();
    private static final String CLOUD_BACKUP_PATH = "/bcnavdata";

    private static CloudRailStorageService INSTANCE;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private CloudStorage mDropbox;
    private CloudStorage mGoogleDrive;
    private volatile boolean mContinueUpload = true;
    private volatile boolean mContinueDownload = true;

    private CloudRailStorageService(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized CloudRailStorageService getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (INSTANCE == null || INSTANCE.mContext != appContext)
            INSTANCE = new CloudRailStorageService(appContext);
        return INSTANCE;
    }

    /**
     * The app creates CloudRail's Dropbox provider here; it can't be reached, so the local folder
     * replacement (stubs/localcloud) stands in for it.
     */
    public synchronized CloudStorage getDropboxService() {
        if (mDropbox == null)
            mDropbox = new LocalFolderCloudStorage(mContext, "Dropbox");
        return mDropbox;
    }

    /**
     * The app creates CloudRail's GoogleDrive provider here; the local folder replacement stands
     * in for it.
     */
    public synchronized CloudStorage getGoogleDriveService() {
        if (mGoogleDrive == null)
            mGoogleDrive = new LocalFolderCloudStorage(mContext, "GoogleDrive");
        return mGoogleDrive;
    }

    public String getAuth(String key) {
        return mPrefs.getString(key, null);
    }

    public void saveAuth(String key, String auth) {
        mPrefs.edit().putString(key, auth).apply();
    }

    public void removeAuth(String key) {
        mPrefs.edit().remove(key).apply();
    }

    /**
     * @return the overwrite option saved under key, 1 (always) when none was saved
     */
    public int getOverwrite(String key) {
        return mPrefs.getInt(key, 1);
    }

    public void saveOverwrite(String key, int option) {
        mPrefs.edit().putInt(key, option).apply();
    }

    public void setContinueUpload(boolean continueUpload) {
        mContinueUpload = continueUpload;
    }

    public void setContinueDownload(boolean continueDownload) {
        mContinueDownload = continueDownload;
    }

    /**
     * The provider of a selected id ("dropbox", else Google Drive), with its saved login loaded.
     * Its preference keys are the id plus "_auth" and "_overwrite".
     */
    private CloudStorage openStorage(String selectedId) throws Exception {
        CloudStorage storage = "dropbox".equals(selectedId) ? getDropboxService() : getGoogleDriveService();
        String token = getAuth(selectedId + "_auth");
        if (token != null && !token.isEmpty())
            storage.loadAsString(token);
        return storage;
    }

    /**
     * Uploads every trip file to /bcnavdata. Under option 2 an existing cloud file is only
     * replaced by a newer local one, under option 3 never; a refused upload is not counted.
     */
    public void performBackupingTrip(String selectedId, CloudStorageUploadService.CloudStorageUploadListener listener) {
        mContinueUpload = true;
        listener.onUploadPrepare();
        File[] files = new File(BCNSettings.FileBase.get() + "/data").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".bcn") || file.getName().endsWith(".bcn-journal");
            }
        });
        int total = files == null ? 0 : files.length;
        int count = 0;
        try {
            CloudStorage storage = openStorage(selectedId);
            if (!storage.exists(CLOUD_BACKUP_PATH))
                storage.createFolder(CLOUD_BACKUP_PATH);
            int option = getOverwrite(selectedId + "_overwrite");
            for (int i = 0; i < total; i++) {
                if (!mContinueUpload) {
                    listener.onUploadCancel();
                    return;
                }
                File file = files[i];
                String path = CLOUD_BACKUP_PATH + "/" + file.getName();
                boolean overwrite;
                switch (option) {
                    case 2:
                        overwrite = storage.exists(path) && file.lastModified() > storage.getMetadata(path).getModifiedAt();
                        break;
                    case 3:
                        overwrite = false;
                        break;
                    default:
                        overwrite = true;
                }
                try (FileInputStream fis = new FileInputStream(file)) {
                    storage.upload(path, fis, file.length(), overwrite);
                    count++;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Uploading error: " + e.getMessage());
                }
                listener.onUploadProgress(i + 1, total);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Backup failed", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        listener.onUploadCompleted(count, total);
    }

    /**
     * Writes every file of /bcnavdata into the trip folder. A trip that exists is overwritten
     * under option 1, under option 2 only by a newer cloud file; otherwise the cloud file is
     * written under a numbered name ("trip_1.bcn").
     */
    public void performRestoringTrip(String selectedId, CloudStorageDownloadService.CloudStorageDownloadListener listener) {
        mContinueDownload = true;
        listener.onDownloadPrepare();
        File dir = new File(BCNSettings.FileBase.get() + "/data");
        if (!dir.exists())
            dir.mkdirs();
        int total = 0;
        int count = 0;
        try {
            CloudStorage storage = openStorage(selectedId);
            List<CloudMetaData> list = storage.getChildren(CLOUD_BACKUP_PATH);
            int option = getOverwrite(selectedId + "_overwrite");
            total = list.size();
            for (int i = 0; i < total; i++) {
                if (!mContinueDownload) {
                    listener.onDownloadCancel();
                    return;
                }
                CloudMetaData data = list.get(i);
                if (!data.getFolder()) {
                    File file = new File(dir, data.getName());
                    if (file.exists() && !(option == 1 || option == 2 && data.getModifiedAt() > file.lastModified()))
                        file = numberedFile(dir, data.getName());
                    File part = new File(dir, data.getName() + ".part");
                    try {
                        try (InputStream in = storage.download(data.getPath()); OutputStream out = new FileOutputStream(part)) {
                            copy(in, out);
                        }
                        // Written in place, so a trip that is open reads the restored content.
                        try (InputStream in = new FileInputStream(part); OutputStream out = new FileOutputStream(file)) {
                            copy(in, out);
                        }
                        count++;
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Downloading: " + e.getMessage());
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } finally {
                        part.delete();
                    }
                }
                listener.onDownloadProgress(i + 1, total);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Restore failed", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        listener.onDownloadCompleted(count, total);
    }

    /**
     * "trip.bcn" gives the first free of "trip_1.bcn", "trip_2.bcn", ...
     */
    private static File numberedFile(File dir, String fileName) {
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        File file;
        int i = 1;
        do {
            file = new File(dir, base + "_" + i++ + extension);
        } while (file.exists());
        return file;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
    }
}
