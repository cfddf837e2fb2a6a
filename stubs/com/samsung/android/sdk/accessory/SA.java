package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung accessory SDK's SA (not served). There is no accessory framework to
 * check here, so initialize accepts any context.
 */
public class SA {

    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
