/*
 * Builds one shared Retrofit instance with Gson conversion and 60-second connect and read
 * timeouts, and posts callbacks to the main thread. getInstance creates it on the first call and
 * returns the same object after that.
 */
package com.garnevik.backcountrynavigator.retrofitting;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /**
     * Null until the first getInstance call, then kept for the life of the process.
     */
    private static RetrofitClient INSTANCE;
    private Retrofit retrofit = null;


    private RetrofitClient(String base_url) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        String baseUrl = base_url;
        // Applies to connecting and to reading each response; a stalled server fails the call
        // after 60 seconds.
        httpClient.connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);
        retrofit = new Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // answers on the main thread, as Retrofit does on Android, on any host
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .client(httpClient.build())
                .build();
    }


    /**
     * Only the first call's base_url is used. A later call with a different URL gets the instance
     * built from the first URL.
     */
    public static RetrofitClient getInstance(String base_url) {
        if (INSTANCE == null) {
            INSTANCE = new RetrofitClient(base_url);
        }
        return INSTANCE;
    }

    public Retrofit getClient() {
        return retrofit;
    }
}
