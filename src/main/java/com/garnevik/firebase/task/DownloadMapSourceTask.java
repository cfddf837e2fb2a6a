/*
 * Gets the shared RealTimDatabaseByChild instance when built and calls its init on an AsyncTask
 * background thread once the task is executed. The task produces no result.
 */
package com.garnevik.firebase.task;

import android.content.Context;
import android.os.AsyncTask;

import com.garnevik.firebase.RealTimDatabaseByChild;

public class DownloadMapSourceTask extends AsyncTask<Void, Void, Void> {
    private RealTimDatabaseByChild realTimeDbase;

    public DownloadMapSourceTask(Context context) {
        realTimeDbase = RealTimDatabaseByChild.getInstance();
    }

    @Override
    protected Void doInBackground(Void... params) {
        realTimeDbase.init();
        return null;
    }
}
