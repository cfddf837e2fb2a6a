package com.garnevik.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;

/**
 * One HttpClient shared by the tile retrievers, which fetch tiles on several threads at once, so
 * its connections come from a pool.
 */
public class GarneVikHttpClient {
    private static HttpClient instance;

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
            manager.setMaxTotal(32);
            manager.setDefaultMaxPerRoute(8);
            DefaultHttpClient client = new DefaultHttpClient(manager);
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
            instance = client;
        }
        return instance;
    }
}
