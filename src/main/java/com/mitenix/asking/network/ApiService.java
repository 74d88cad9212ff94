/*
 * Declares the Retrofit endpoints the app calls. Most are addressed by a task name used as the
 * relative path, with query arguments taken from a map. Responses come back either as a parsed map
 * or, for downloads, as a raw body. The client is built by AppUtils.createApiClient and held in
 * the interface's constant field.
 */
package com.mitenix.asking.network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.util.HashMap;
import java.util.Map;

import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;
import retrofit2.Retrofit;

import com.mitenix.asking.AppUtils;

public interface ApiService {

    /**
     * Interface fields are implicitly static and final, so this client is created once, when the
     * interface is first initialized.
     */
    public static Retrofit retrofit =  AppUtils.createApiClient();

    @retrofit2.http.GET("{task}")
    public retrofit2.Call<HashMap<String, Object>> request(@Path("task") String task, @retrofit2.http.QueryMap Map<String, Object> args);

    /**
     * Takes a full URL, which replaces the base URL for this call only.
     */
    @retrofit2.http.GET
    retrofit2.Call<ResponseBody> getByUrl(@Url String fileUrl);

    @retrofit2.http.POST("{task}")
    public retrofit2.Call<HashMap<String, Object>> requestWithBody(@Path("task") String task, @retrofit2.http.QueryMap Map<String, Object> args, @retrofit2.http.Body Object body);

    @retrofit2.http.GET("{task}")
    retrofit2.Call<ResponseBody> downloadFile(@Path("task") String task, @retrofit2.http.QueryMap Map<String, Object> args);

    @retrofit2.http.Multipart
    @retrofit2.http.POST("{task}")
    public retrofit2.Call<HashMap<String, Object>> uploadFile(@Path("task") String task, @PartMap Map<String, RequestBody> args);

    @retrofit2.http.GET("{task}")
    @Streaming
    retrofit2.Call<ResponseBody> downloadLargeFile(@Path("task") String task, @retrofit2.http.QueryMap Map<String, Object> args);

}
