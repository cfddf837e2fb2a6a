package com.garnevik.backcountrynavigator.retrofitting;

public class XeAPIServiceUtil {

    public static final String BASE_URL = "https://upload-service.example";


    private XeAPIServiceUtil() {
    }

    public static XeAPIService getXeAPIService() {

        return RetrofitClient.getInstance(BASE_URL).getClient().create(XeAPIService.class);
    }

}
