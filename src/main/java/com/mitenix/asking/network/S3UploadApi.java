/*
 * Declares the S3 PUT that uploads one object, with signed headers and a body supplied per call.
 */
package com.mitenix.asking.network;

import okhttp3.RequestBody;

import java.util.Map;

import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface S3UploadApi {
    /**
     * encoded = true keeps slashes in the key as path separators instead of escaping them.
     */
    @PUT("{Key}")
    retrofit2.Call<String> putObject(
            @Path(encoded = true, value = "Key") String key,
            @retrofit2.http.HeaderMap Map<String, String> headers,
            @retrofit2.http.Body RequestBody body);
}
