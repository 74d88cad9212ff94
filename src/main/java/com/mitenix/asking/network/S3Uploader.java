/*
 * Uploads a local file to an S3 bucket with a PUT signed by AWS Signature Version 4, using
 * temporary session credentials from authKeys. uploadFile builds a one-off Retrofit client for the
 * bucket URL and picks a MIME type from the file extension. It then gets signed headers for the
 * same object key from buildHeaders. The returned call is built but not sent, and progress reaches
 * the listener through ProgressRequestBody.
 */
package com.mitenix.asking.network;

import android.webkit.MimeTypeMap;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.http.HttpMethodName;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;

public class S3Uploader {

    /**
     * Signs a request object that is never sent and returns its headers, which are then attached
     * to the real Retrofit call. The signing must see the same host, path and headers that call
     * will send.
     */
    private static HashMap<String, String> buildHeaders(Map<String, Object> authKeys,
                                                        String key, String mimeType, boolean noCacheControl) {
        // This map becomes the request's header set, so these entries are covered by the signature
        // and returned with it.
        HashMap<String,String> headerOverrides = new HashMap<>();
        // Add the S3 payload header.  Since we're not streaming, just send "UNSIGNED-PAYLOAD."
        headerOverrides.put("x-amz-content-sha256", "UNSIGNED-PAYLOAD");
        // Disable caching
        if (noCacheControl) headerOverrides.put("Cache-Control", "max-age=0, no-cache");
        // Create a fake Amazon Request
        DefaultRequest amazonRequest = new DefaultRequest("s3");
        amazonRequest.setHttpMethod(HttpMethodName.PUT);
        // The value under "region" is used as the whole host name.
        String endpointUrl = "https://" + authKeys.get("region");
        URI endpoint = null;
        try {
            endpoint = new URI(endpointUrl);
        } catch (Exception e) {
        }
        amazonRequest.setEndpoint(endpoint);
        // This path matches the URL that uploadFile builds from the same bucket and key, so the
        // signature covers the path actually requested.
        amazonRequest.setResourcePath("/" + authKeys.get("bucket") + "/" + key);
        amazonRequest.setHeaders(headerOverrides);
        // Account for short-lived AWS credentials
        BasicSessionCredentials credentials = new BasicSessionCredentials((String) authKeys.get("AccessKeyId"), (String)
                authKeys.get("SecretAccessKey"), (String) authKeys.get("SessionToken"));
        // Unsigned Payload via PUT
        final AWS4Signer signer = new UnsignedPayloadSigner();
        // The custom signer reports the payload hash as UNSIGNED-PAYLOAD, which matches the
        // x-amz-content-sha256 header set above, so the file is never hashed.
        signer.setServiceName("s3");
        // With session credentials, the signer adds the session token header alongside the
        // signature.
        signer.sign(amazonRequest, credentials);
        // Copies the signed headers, which now include the Authorization and date headers added by
        // the signer.
        return new HashMap(amazonRequest.getHeaders());
    }


    // Uploads the file to S3 with a signed PUT, reporting progress to the listener
    public static retrofit2.Call<String> uploadFile(Map<String, Object> authKeys, String filePath, final ProgressRequestBody.ProgressListener progressListener, boolean noCacheControl) {
        // Build URL
        String url = "https://" + authKeys.get("region") + "/" + authKeys.get("bucket") + "/";
        // Build Retrofit
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(url);
        // We need this to handle empty bodies
        builder.addConverterFactory(new NullOnEmptyConverterFactory());
        // Gson is added after the empty-body factory so that it becomes that factory's delegate.
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        Retrofit retrofit = builder.build();

        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath).toLowerCase();
        String mimeType;
        // The "json" extension is mapped by hand; every other extension is looked up through
        // MimeTypeMap.
        if(extension.equals("json")){
            mimeType = "application/json";
        }else {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        final File theFile = new File(filePath);
        ProgressRequestBody  body = new ProgressRequestBody(theFile, progressListener, mimeType);
        String key = authKeys.get("pathprefix") + theFile.getName();
        // The headers are signed for exactly the key that putObject puts in the path.
        HashMap<String,String> headers = buildHeaders(authKeys, key, mimeType, noCacheControl );
        retrofit2.Call<String> uploadCall = retrofit.create(S3UploadApi.class).putObject(key, headers, body);
        // request() only builds the HTTP request; nothing is sent until the caller executes or
        // enqueues the returned call.
        uploadCall.request();
        return uploadCall ;

    }
}
