package com.garnevik.backcountrynavigator.retrofitting;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The BCNav XE upload service: a trip's KML file with its name, folder and the user's hash and
 * name, as multipart form parts. The answer is JSON: {"payload":{"trip_id":...}} on success,
 * {"responseText":...} on failure.
 */
public interface XeAPIService {

    @Multipart
    @POST("bcnavxe/upload")
    Call<ResponseBody> uploadTrip(@Part MultipartBody.Part file,
                                  @Part MultipartBody.Part trekName,
                                  @Part MultipartBody.Part trekFolder,
                                  @Part MultipartBody.Part hash,
                                  @Part MultipartBody.Part username);
}
