/*
 * Tests the package's own AsyncTask. The Recorder subclass logs each callback, with whether it ran
 * on the main looper, into a synchronized list shared with the test. A latch holds doInBackground
 * after it publishes progress, so the test can check the running state or cancel mid-work before
 * releasing it. waitFor alternates sleeping and idling the main looper, so that callbacks posted
 * back to the main thread get delivered.
 */
package com.garnevik.os;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {
    /**
     * Synchronized because the worker thread appends while the main thread appends and the test
     * reads.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private class Recorder extends AsyncTask<Integer, Integer, String> {
        /**
         * Released by the test; the 5 s limit on the wait lets a task that is never released still
         * finish.
         */
        final CountDownLatch go = new CountDownLatch(1);

        @Override
        protected void onPreExecute() {
            calls.add("pre:" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        protected String doInBackground(Integer... params) {
            calls.add("background:" + (Looper.myLooper() == Looper.getMainLooper()));
            // Progress is delivered on the main looper, so "progress7" is logged only once that
            // looper idles.
            publishProgress(params[0]);
            try {
                go.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                calls.add("interrupted");
            }
            // Returned even after an interrupt; a cancelled task must still deliver onCancelled
            // and not onPostExecute.
            return "result" + params[0];
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            calls.add("progress" + values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            calls.add("post:" + s);
        }

        @Override
        protected void onCancelled() {
            calls.add("cancelled");
        }
    }

    private void waitFor(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about 2 s, ending early once the task reports FINISHED.
        for (int i = 0; i < 100 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void callbacksComeInOrderOnTheirThreads() throws Exception {
        Recorder task = new Recorder();
        assertEquals(AsyncTask.Status.PENDING, task.getStatus());
        task.execute(7);
        // The task is RUNNING as soon as execute returns, while the latch still holds the
        // background work.
        assertEquals(AsyncTask.Status.RUNNING, task.getStatus());
        task.go.countDown();
        waitFor(task);
        assertEquals(List.of("pre:true", "background:false", "progress7", "post:result7"), calls);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // A task runs only once; a second execute is rejected.
        assertThrows(IllegalStateException.class, () -> task.execute(1));
    }

    @Test
    public void cancelledTaskGetsOnCancelledInsteadOfResult() throws Exception {
        Recorder task = new Recorder();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
        while (!calls.contains("background:false")) Thread.sleep(5);
        // cancel(true) interrupts the latch wait, which logs "interrupted"; only the first cancel
        // returns true.
        assertTrue(task.cancel(true));
        assertTrue(task.isCancelled());
        assertFalse("a second cancel does nothing", task.cancel(true));
        waitFor(task);
        assertTrue(calls.contains("interrupted"));
        // onCancelled is the last callback, and onPostExecute never runs.
        assertEquals("cancelled", calls.get(calls.size() - 1));
        assertFalse(calls.contains("post:result3"));
    }
}
