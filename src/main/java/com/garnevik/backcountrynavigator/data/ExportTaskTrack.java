/*
 * Writes one or more tracks from BCNMapDatabase to a single GPX file in the output directory,
 * using one call to GpxWriter.writeTrackFile. doInBackground reports its outcome as a string
 * resource id. onPostExecute turns that id into a boolean for the ExportTaskTrackListener, which
 * is true only for t_export_sucess.
 */
package com.garnevik.backcountrynavigator.data;

import android.app.Activity;
import android.util.Log;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.FileNotifier;
import com.garnevik.backcountrynavigator.utils.CharacterChecker;
import com.garnevik.os.AsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;

public class ExportTaskTrack extends AsyncTask<String, Integer, Integer> {
	BCNMapDatabase bdb;
	private Activity mActivity;
	/**
	 * Used only when mSelectedIds is null at export time.
	 */
	private long pid = 0;
    private com.garnevik.backcountrynavigator.data.ExportTaskTrack.ExportTaskTrackListener mListener;
    private long[] mSelectedIds;

    public ExportTaskTrack(Activity activity, BCNMapDatabase bdb, long pid, com.garnevik.backcountrynavigator.data.ExportTaskTrack.ExportTaskTrackListener listener) {
        mActivity = activity;
        this.bdb = bdb;
        this.pid = pid;
        this.mSelectedIds =null;
        mListener = listener;
    }

    /**
     * pid is set to 0 and is not used unless pIds is null, in which case doInBackground falls back
     * to exporting the single id 0.
     */
    public ExportTaskTrack(Activity activity, BCNMapDatabase bdb, long[] pIds, com.garnevik.backcountrynavigator.data.ExportTaskTrack.ExportTaskTrackListener listener) {
        mActivity = activity;
        this.bdb = bdb;
        this.pid = 0;
        this.mSelectedIds = pIds;
        mListener = listener;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Any id other than t_export_sucess reaches the listener as false, including invalid_file_name
     * and file_already_exist; a null result also gives false.
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if(mListener != null) {
            mListener.success(result != null && result == R.string.t_export_sucess);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * The checks run in order: a null or empty name, then CharacterChecker, then an existing
     * fileName.gpx. Each returns its message id before any file is created.
     */
    @Override
    protected Integer doInBackground(String... strings) {
        String fileName = strings[0];

        try {
            if (fileName == null || fileName.length() == 0)
                return R.string.invalid_file_name;
            else
            {
                if(!CharacterChecker.getINSTANCE().isValidFileName(fileName))
                    return R.string.invalid_file_name;
            }
            File dir = new File(BCNMapDatabase.SD_CARD_PATH_OUT());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(BCNMapDatabase.SD_CARD_PATH_OUT(), fileName + ".gpx");

            if (file.exists()) {
                return R.string.file_already_exist;
            }

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            GpxWriter gpxWriter;
            gpxWriter = new GpxWriter(bdb, fileOutputStream);

            // Single-track export: wrap the pid into an id array
            if(mSelectedIds ==null)
                mSelectedIds = new long[]{pid};

            // Success depends only on what writeTrackFile returns; on success, FileNotifier is
            // called directly from this method with the stored Activity.
            boolean finished =  gpxWriter.writeTrackFile(mSelectedIds);
            int resourseID = R.string.t_export_failure;
            if (finished) {
                resourseID = R.string.t_export_sucess;
                FileNotifier.notifyAboutFile(mActivity, file.getPath(), "application/gpx+xml");
            }
            return resourseID;
        }

        catch (Exception e) {
            // Both catches log, report to Crashlytics and return t_export_failure, so the listener
            // receives false.
            Log.e("ExportTask", "Exception in export:",  e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return R.string.t_export_failure;
        } catch (OutOfMemoryError e) {
            Log.e("ExportTask", "Exception in export:",  e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return R.string.t_export_failure;
        }
    }
    /**
     * Receives true only when the result id is t_export_sucess.
     */
    public interface ExportTaskTrackListener
    {
        void success(boolean b);
    }
}
