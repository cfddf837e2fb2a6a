/*
 * Backs up local trip database files to cloud storage through the CloudRail CloudStorage handle
 * given at construction. Uploading runs in two passes: the first opens an input stream for each
 * ".bcn" and ".bcn-journal" file in the data folder and chooses its overwrite flag from the upload
 * option; the second uploads each queued entry and closes its stream. Upload failures are logged
 * per file and do not stop the remaining uploads.
 */
package com.garnevik.backcountrynavigator.cloudrailstorage;

import android.util.Log;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class CloudStorageUtil {

    private static final String LOG_TAG = CloudStorage.class.getSimpleName();

    /**
     * Handle used for the existence and metadata checks and for the uploads themselves.
     */
    private CloudStorage mCloudStorage;

    public CloudStorageUtil(CloudStorage storage) {
        mCloudStorage = storage;
    }

    /**
     * Option 1, or any value other than 2 or 3, overwrites every remote file; 2 compares
     * timestamps; 3 never overwrites.
     */
    private void uploadTrip( int uploadOption ) {
        String cloudBackupPath = "/bcnavdata/";
        // Local source folder is the configured file base plus "/data"; files keep their names
        // under "/bcnavdata/" remotely.
        String fileBase = BCNSettings.FileBase.get() + "/data";

        File rootDir = new File(fileBase);

        // With no local data folder nothing is queued or uploaded.
        if( rootDir.exists() ){

            File[] files = rootDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith(".bcn") || file.getName().endsWith(".bcn-journal");
                }
            });

            Log.i(LOG_TAG, "Preparing for Upload.....");

            ArrayList<CloudStorageDataUpload> ul = new ArrayList<>();

            for (File file : files) {
                boolean overwrite = false;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    String path = cloudBackupPath + file.getName();
                    // 1: overwrite all, 2: overwrite only older remote files, 3: overwrite none
                    switch (uploadOption) {
                        // Unknown options fall through to case 1 and overwrite.
                        default:
                        case 1:
                            overwrite = true;
                            break;
                        case 2:
                            try {
                                if( mCloudStorage.exists(path) ) {
                                    CloudMetaData cmd = mCloudStorage.getMetadata(path);
                                    // Overwrites only when the local file is newer, e.g. a local
                                    // timestamp of 2000 against a remote 1500 gives true, and
                                    // equal times give false.
                                    overwrite = (file.lastModified() > cmd.getModifiedAt());
                                } else {
                                    overwrite = false;
                                }

                            }catch (Exception e){
                                // A failed existence or metadata check leaves overwrite false, so
                                // the remote file is kept.
                                Log.e(LOG_TAG, e.getMessage());
                            }
                            break;
                        case 3:
                            overwrite = false;
                            break;
                    }

                    // Every opened file is queued. The flag only decides overwriting, it never
                    // skips a file.
                    ul.add( new CloudStorageDataUpload(path, fis, file.length(), overwrite) );

                } catch (FileNotFoundException e) {
                    // A file that cannot be opened is left out of the queue and reported to
                    // Crashlytics; the rest carry on.
                    Log.e(LOG_TAG, "Upload: " + e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }

            Log.i(LOG_TAG, "Start Uploading.....");
            // Streams opened in the first pass are consumed here one by one.
            for (CloudStorageDataUpload cloudUpload : ul){

                try {
                    // A failed upload is only logged, so the loop moves on to the next file.
                    mCloudStorage.upload(cloudUpload.getPath(), cloudUpload.getInputStream(), cloudUpload.getSize(), cloudUpload.isOverwrite());
                } catch (Exception e) {
                    String msg  = e.getMessage();
                    Log.e(LOG_TAG, "Uploading error: " + msg);
                } finally {
                    try {
                        // Closing in finally releases each file's stream whether or not its upload
                        // succeeded.
                        cloudUpload.getInputStream().close();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Close error: " + e.getMessage());
                    }
                }
            }
        }

    }

    private void downloadTrip() {
    }

}
