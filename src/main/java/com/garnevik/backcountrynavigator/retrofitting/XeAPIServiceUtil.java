/*
 * Creates XeAPIService proxies on the shared RetrofitClient, using BASE_URL rewritten by
 * BCNSettings.serverUrl. RetrofitClient keeps its first base URL, so changing serverBase after the
 * first call has no effect here.
 */
package com.garnevik.backcountrynavigator.retrofitting;

import com.garnevik.backcountrynavigator.settings.BCNSettings;

public class XeAPIServiceUtil {

    public static final String BASE_URL = "https://upload-service.example";


    private XeAPIServiceUtil() {
    }

    public static XeAPIService getXeAPIService() {

        return RetrofitClient.getInstance(BCNSettings.serverUrl(BASE_URL)).getClient().create(XeAPIService.class);
    }

}
