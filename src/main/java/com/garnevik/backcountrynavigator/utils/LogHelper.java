/*
 * Saves the device's logcat output to a text file or clears logcat, either through a Create/Clear
 * dialog or directly. pullLog dumps the current log into one string, writeLog saves it under the
 * FileBase setting's "testlog" folder, and clearLog empties the log buffer. The shared instance
 * holds no state, so calls may come in any order.
 */
package com.garnevik.backcountrynavigator.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *   Helper class for android test log get.
 */

public class LogHelper {
    private static final String LOG_TAG = LogHelper.class.getSimpleName();
    private static LogHelper INSTANCE = null;

    private LogHelper(){

    }

    /**
     * Creates the shared instance on the first call.
     */
    public static LogHelper getInstance(){
        if(INSTANCE == null)
            INSTANCE = new LogHelper();

        return INSTANCE;
    }

    /**
     *    Create and clear log
     */
    public void createLog(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Create Log").setMessage("Create or Clear Log")
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs when the button is clicked; a null result means logcat could not be
                        // read, so nothing is written.
                        String log = pullLog();
                        if(log != null) {
                            writeLog(log);
                            Toast.makeText(context, "Log created.", Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(context, "Failed to create log.", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The toast appears as soon as the clear command has been started, whether
                        // or not it succeeded.
                        clearLog();
                        Toast.makeText(context, "Log cleared.", Toast.LENGTH_SHORT).show();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as the dialog's Create path but silent: no dialog and no toast, and a failed read is
     * simply skipped.
     */
    public void createLog(){

        String log = pullLog();
        if(log != null) {
            writeLog(log);
        }
    }

    /**
      *   Get log from logcat
     */
    private String pullLog(){
        String logString = null;
        Process process = null;
        BufferedReader reader = null;

        try {
            // "-d" makes logcat dump the buffer and exit, so the read loop below ends at end of
            // stream instead of waiting for new lines.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            // 10240 is the reader's buffer size in characters.
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 10240);
            StringBuilder log = new StringBuilder();
            String line;
            String separator = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                log.append(line);
                log.append(separator);
            }
            logString = log.toString();
        } catch (Exception ex) {
            // Any failure, including a failed exec, leaves the result null.
            Log.e(LOG_TAG,ex.getMessage());
        } finally {
            // The reader is closed and the process destroyed on every path, so no logcat child is
            // left running.
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) { }
            }
            if (process != null)
                process.destroy();
        }

        return logString;
    }

    private void writeLog(String log){

        try
        {
            // Files are named MODEL_MMddyyyy_HHmmss.txt under FileBase/testlog.
            SimpleDateFormat simDate = new SimpleDateFormat("MMddyyyy_HHmmss");

            Date dt = new Date();

            String filename = BCNSettings.FileBase.get() + "/testlog";
            File f = new File(filename);
            // mkdir creates only the last folder level, so the FileBase folder must already exist.
            if (!f.exists()) // if folder not exists, create it
                f.mkdir();

            String filepath = f.getAbsolutePath()+"/" + android.os.Build.MODEL.toString() + "_" + simDate.format(dt) + ".txt";

            File f2 = new File(filepath);
            FileOutputStream fos = new FileOutputStream(f2);
            try {
                // The log text is encoded with the platform default charset.
                fos.write(log.getBytes());
            }
            finally {
                // The stream is closed even when the write throws, and that IOException then
                // reaches the outer catch.
                fos.close();
            }
        }
        catch(IOException e) {
            Log.e(LOG_TAG,"File write failed: " + e.toString());
        }

    }

    private void clearLog(){
        try {
            // "-c" clears the log buffer; the process is started but not waited on.
            new ProcessBuilder().command("logcat", "-c").redirectErrorStream(true).start();
        } catch (IOException ex) {
            Log.e(LOG_TAG,ex.getMessage());
        }
    }

}
