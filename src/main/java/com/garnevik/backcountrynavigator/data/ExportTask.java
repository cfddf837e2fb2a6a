/*
 * Exports saved data from BCNMapDatabase to a file in the output directory as KML, KMZ or GPX. It
 * shows progress either in a ProgressDialog or in a caller-supplied ProgressBar and TextView,
 * depending on the constructor. The task's arguments are the file name and an optional extension.
 * doInBackground runs a writer's numbered steps, publishing a percentage after each, and posts a
 * file notification or an error toast through runOnUiThread when an Activity is set. onPostExecute
 * informs the ExportListener, hides the dialog and updates the export panel views found in the
 * Activity.
 */
package com.garnevik.backcountrynavigator.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.FileNotifier;
import com.garnevik.backcountrynavigator.utils.KMZCompress;
import com.garnevik.os.AsyncTask;
import com.garnevik.specimen.kmlexport.KmlTrackWriter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;

public class ExportTask extends AsyncTask<String,Integer,Boolean> {
    ExportListener mListener=null;
    public interface ExportListener{
        void exportFinished(Boolean success);
    }

    /**
     * Passed to every doStep call; the first two constructors leave it null.
     */
    private long[] selectedIds=null;

    private ProgressDialog progressBar;
    private ProgressBar progress;
    private TextView tvProgress;
    private File fkml = null;

    BCNMapDatabase bdb;
    private Activity act;

    /**
     * Creates and shows a horizontal ProgressDialog immediately, before any export work starts; no
     * listener is set.
     */
    public ExportTask(Activity act, BCNMapDatabase bdb)
    {
        super();
        this.bdb = bdb;
        showDialog(act);
        this.act = act;
    }

    /**
     * Reports progress through the given ProgressBar and TextView instead of a dialog; progressBar
     * stays null, so onProgressUpdate and onPostExecute skip the dialog calls.
     */
    public ExportTask(Activity act, BCNMapDatabase bdb,ProgressBar progress,TextView tvProgress)
    {
        super();
        this.bdb = bdb;
        showDialog(act,progress);
        this.act = act;
        this.tvProgress = tvProgress;
    }

    public ExportTask(ExportListener listener, Activity act,
                      BCNMapDatabase bdb,
                      ProgressBar progress, TextView tvProgress,
                      long[] selectedIds) {
        super();
        this.bdb = bdb;
        showDialog(act,progress);
        this.act = act;
        this.tvProgress = tvProgress;
        mListener=listener;
        this.selectedIds = selectedIds;
    }

    /**
     * Sets no Activity and no views, so there are no toasts, notifications or view updates; only
     * the listener receives the result.
     */
    public ExportTask(ExportListener listener, BCNMapDatabase bdb)
    {
        this.mListener=listener;
        this.bdb=bdb;
    }


    public void showDialog(Activity act)
    {
        this.act = act;
        progressBar = new ProgressDialog(this.act);
        progressBar.setMessage(act.getString(R.string.exporting_file));
        progressBar.setCancelable(true);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setMax(100);
        progressBar.show();

    }

    /**
     * Only stores the Activity and ProgressBar; no dialog is created here, so progressBar keeps
     * its null value.
     */
    public void showDialog(Activity act,ProgressBar progress)
    {
        this.act = act;
        this.progress = progress;
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * The listener is told before any view changes. On success, the view updates need tvProgress
     * and look up btn_export and the share panel in act. On failure, both tvProgress and progress
     * must be set before they are hidden and the button is re-enabled.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if(mListener != null){
            mListener.exportFinished(aBoolean);
        }
        if(progressBar != null)
            progressBar.hide();
        if(aBoolean )
        {
            if(tvProgress != null)
            {
                tvProgress.setText(act.getString(R.string.str_exporting_complete));
                Button btn = act.findViewById(R.id.btn_export);
                btn.setEnabled(true);

                RelativeLayout layoutShare = act.findViewById(R.id.ln_panel_export_share_file);
                layoutShare.setVisibility(android.view.View.VISIBLE);
            }

        }
        else
        {
            if(tvProgress != null && progress != null)
            {
                tvProgress.setVisibility(android.view.View.GONE);
                progress.setVisibility(android.view.View.GONE);
                Button btn = act.findViewById(R.id.btn_export);
                btn.setEnabled(true);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if(progressBar != null)
        {
            progressBar.setProgress(values[0]);
        }
        
        // values[0] is the percentage from doInBackground; for example, step 2 of 4 gives 50,
        // shown as "50/100".
        int progress = values[0];
        if(this.progress != null)
        {
        	this.progress.setProgress(progress);
        }
        if(tvProgress != null)
        	tvProgress.setText(act.getString(R.string.str_exporting_trip, progress + "/100"));
    }


    /**
     * strings[0] is the base file name without an extension, and strings[1], if present, selects
     * the format. Returns false on a name clash, a writer failure, or any thrown Exception or
     * OutOfMemoryError.
     */
    @Override
    protected Boolean doInBackground(String... strings) {
        boolean result=false;
        String fileName = strings[0];
        String extension = "";
        
        // A missing or null extension, or any value other than .kml or .kmz (case ignored), falls
        // through to the GPX branch.
        if(strings.length > 1)  extension = strings[1];
        
        try {  
            if(extension != null && (extension.equalsIgnoreCase(".kml") || extension.equalsIgnoreCase(".kmz"))){
	            File dir = new File(BCNMapDatabase.SD_CARD_PATH_OUT());
	            if (!dir.exists()) { dir.mkdirs();}
	
	            File dirKMZ = null;

	            // A KMZ is staged in a directory named after the file, holding doc.kml and a
	            // files/ subfolder. Any leftover staging directory is deleted first, so the
	            // archive starts empty.
	            if(extension.equalsIgnoreCase(".kmz")){
	            	dirKMZ = new File(BCNMapDatabase.SD_CARD_PATH_OUT() + "/" + fileName);
	            	if(dirKMZ.exists())
	            		KMZCompress.delete(dirKMZ);

	                if(!dirKMZ.exists())
	                	dirKMZ.mkdir();
	                
	                fkml = new File(dirKMZ.getAbsolutePath(), "doc.kml");
	                File dirFiles = new File(dirKMZ.getAbsolutePath() + "/files/");
	                if(!dirFiles.exists())
	                	dirFiles.mkdir();
	            } else
	            	fkml = new File(BCNMapDatabase.SD_CARD_PATH_OUT(),fileName+".kml");
	  
	            // For KMZ, fkml sits in the just-cleared staging directory, so the clash that
	            // matters is an existing fileName.kmz. The staging directory is then removed and
	            // false is returned before anything is written.
	            if (fkml.exists() || (dirKMZ != null && new File(BCNMapDatabase.SD_CARD_PATH_OUT(), fileName + ".kmz").exists()))
	            {
	            	if (dirKMZ != null)
	            		KMZCompress.delete(dirKMZ);
	            	if(act != null){
	            		act.runOnUiThread(new Runnable() {
	                        public void run() {
	                            Toast.makeText(act, act.getString(R.string.file_already_exist), Toast.LENGTH_SHORT).show();
	                        }
	                    });
	            	}
	                return false;
	            }
	
	            FileOutputStream fout = new FileOutputStream(fkml);
	            KmlTrackWriter kml;

                kml = new KmlTrackWriter(bdb, fout, fileName, extension);

	            boolean b = false;
	
	            // Progress after step i is (int)(i/6*100), giving 16, 33, 50, 66, 83 and 100.
	            final int steps=6;
	
	            for (int i=1; i<=steps; i++)
	            {
	                b = kml.doStep(i, selectedIds);
	                publishProgress((int)((i / (float)steps)*100));
	                // result is overwritten on each step, so the returned value comes from step 6
	                // alone.
	                result=b;

	            }
	
	            // The staging directory is zipped into fileName.kmz and then deleted. fkml is
	            // repointed at the archive, so the notification names the .kmz file rather than
	            // doc.kml.
	            if(extension.equalsIgnoreCase(".kmz")){
	            	String nameOfKMZFile = BCNMapDatabase.SD_CARD_PATH_OUT() + "/" + fileName + ".kmz";
	            	KMZCompress.createKMZFile(dirKMZ, new File(nameOfKMZFile));
	            	KMZCompress.delete(dirKMZ);
	            	fkml = new File(nameOfKMZFile);
	            }
	            
	            // fkml is a field that is read later inside the Runnable. The success path
	            // notifies with MIME type application/kml for both KML and KMZ.
	            if(act != null){
	                	final boolean bFinal=result;
	                    act.runOnUiThread(new Runnable() {
	                        public void run() {
	                            if(bFinal)
	                            {
	                                if(act != null)
	                                {
                                        FileNotifier.notifyAboutFile(act, fkml.getPath(), "application/kml");
	                                }
	                            }
	                            else
	                            {
	                                Toast.makeText(act,act.getString(R.string.kml_export_error),Toast.LENGTH_SHORT).show();
	                            }
	                        }
	                    });
	        	}
	            return result;
            }
            else{        
	            File dir = new File(BCNMapDatabase.SD_CARD_PATH_OUT());
	            if (!dir.exists()) { dir.mkdirs();}
	
	
	            File f = new File(BCNMapDatabase.SD_CARD_PATH_OUT(),fileName+".gpx");
	
	            // Unlike the KML branch, an existing .gpx file returns false with no toast.
	            if (f.exists())
	            {
	                return result;
	            }
	
	
	            FileOutputStream fout = new FileOutputStream(f);
	            GpxWriter gpx;
	            gpx = new GpxWriter(bdb, fout);
	
	            boolean b = false;
	
	            // Four steps give progress values of 25, 50, 75 and 100; as above, only the result
	            // of step 4 is returned.
	            final int steps=4;
	
	            for (int i=1; i<=steps; i++)
	            {
	                b = gpx.doStep(i, selectedIds);
	                publishProgress((int)((i / (float)steps)*100));
	                result=b;
	
	            }
	            //TODO: if act = null, still send a notification message?
	            if(act != null){
	                	final boolean bFinal=result;
                        final File exportFile = f;
	                    act.runOnUiThread(new Runnable() {
	                        public void run() {
	                            if(bFinal)
	                            {
                                    FileNotifier.notifyAboutFile(act, exportFile.getPath(), "application/gpx+xml");
	                            }
	                            else
	                            {
	                                Toast.makeText(act,act.getString(R.string.gpx_export_error),Toast.LENGTH_SHORT).show();
	                            }
	
	                        }
	                    });
	        	}
	            return result;
            }

        } catch (Exception e) {
        	Log.e("ExportTask", "Exception in export:",  e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } catch (OutOfMemoryError e) {
        	// OutOfMemoryError is not an Exception, so it needs its own catch, with the same
        	// logging, Crashlytics report and false result.
        	Log.e("ExportTask", "Exception in export:",  e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

    }




}
