/*
 * Runs DateCheckTask against the stub server and checks that a refused trial request, logged under
 * the Connect tag with status 403, leaves a given key out of the default shared preferences.
 */
package com.garnevik.backcountrynavigator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.os.AsyncTask;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DateCheckTaskTest {
    @Test
    public void refusedTrialCheckStoresNothing() throws Exception {
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        Context context = RuntimeEnvironment.getApplication();
        DateCheckTask task = new DateCheckTask(context);
        // The device argument holds a space and an ampersand.
        task.execute("device 1&2");
        // Waits up to 500 × 20 ms = 10 s, idling the main looper each round so work the task posts
        // to the main thread runs and its status can reach FINISHED.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // the request reached the trial handler, which refused it (403)
        assertTrue(ShadowLog.getLogsForTag("Connect").stream().anyMatch(l ->
                l.throwable instanceof HttpResponseException && ((HttpResponseException) l.throwable).getStatusCode() == 403));
        // The refusal leaves this key out of the preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .contains("297D3F65-9802-4152-BE86-2A34EAEAA6BC"));
    }
}
