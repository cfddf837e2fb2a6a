/*
 * Status moves from PENDING to RUNNING in executeOnExecutor and to FINISHED only after the
 * main-thread callback, so each task runs once. The cancelled flag and the worker thread are read
 * and written by the caller, the worker and the main thread, which is why they are atomic or
 * volatile.
 */
package com.garnevik.os;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs doInBackground on a worker thread and the other callbacks on the main thread:
 * onPreExecute before the work, onProgressUpdate for each publishProgress, then onPostExecute
 * with the result, or onCancelled when the task was cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * With an unbounded queue, ThreadPoolExecutor grows past its 4 core threads only when the
     * queue refuses work, which this one does not, so at most 4 tasks run at once.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            4, 16, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /** Runs the tasks one after another, in the order they were executed. */
    public static final Executor SERIAL_EXECUTOR = new Executor() {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        private Runnable active;

        @Override
        public synchronized void execute(final Runnable r) {
            tasks.offer(() -> {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            });
            // Only an idle chain is started here; otherwise the running wrapper's finally picks
            // the new task up.
            if (active == null) scheduleNext();
        }

        private synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) THREAD_POOL_EXECUTOR.execute(active);
        }
    };

    private static Handler mainHandler;

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile Status status = Status.PENDING;
    private volatile Thread worker;

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        if (status != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is "
                    + (status == Status.RUNNING ? "already running." : "finished."));
        }
        status = Status.RUNNING;
        onPreExecute();
        executor.execute(() -> {
            worker = Thread.currentThread();
            Result result = null;
            try {
                // A task cancelled before its thread starts skips doInBackground and still reaches
                // finish, with a null result.
                if (!isCancelled()) result = doInBackground(params);
            } catch (Throwable t) {
                // A thrown error marks the task cancelled, so the main thread gets
                // onCancelled(null) instead of onPostExecute, and the error still propagates to
                // the pool thread.
                cancelled.set(true);
                throw t;
            } finally {
                worker = null;
                final Result r = result;
                getMainHandler().post(() -> finish(r));
            }
        });
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) getMainHandler().post(() -> onProgressUpdate(values));
    }

    /** Returns false when the task already finished or was cancelled before. */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // getAndSet lets only the first cancel return true; the interrupt can reach the thread
        // only while doInBackground runs, since worker is null before and after.
        if (status == Status.FINISHED || cancelled.getAndSet(true)) return false;
        Thread t = worker;
        if (mayInterruptIfRunning && t != null) t.interrupt();
        return true;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final Status getStatus() {
        return status;
    }

    private void finish(Result result) {
        // The choice is made on the main thread, so a cancel that lands after doInBackground
        // returned but before this runs still gives onCancelled and the result is not delivered to
        // onPostExecute.
        if (isCancelled()) onCancelled(result);
        else onPostExecute(result);
        status = Status.FINISHED;
    }
}
