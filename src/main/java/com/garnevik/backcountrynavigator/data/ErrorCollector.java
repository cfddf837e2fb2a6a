package com.garnevik.backcountrynavigator.data;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts failures to write tile files. A successful write ends a run of failures, so the count is
 * the number of failures since the last tile that could be stored.
 */
public class ErrorCollector {
    static final AtomicInteger fileErrors = new AtomicInteger(0);

    public static void fileError() {
        Log.w("ErrorCollector", "tile file errors in a row: " + fileErrors.incrementAndGet());
    }

    public static void fileSuccess() {
        fileErrors.set(0);
    }
}
