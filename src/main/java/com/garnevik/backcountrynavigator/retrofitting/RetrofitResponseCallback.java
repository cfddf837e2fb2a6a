/*
 * Single-method callback that reports whether a request failed, along with a message.
 */
package com.garnevik.backcountrynavigator.retrofitting;

public interface RetrofitResponseCallback {

    public void responseCallback(boolean error, String message);
}
