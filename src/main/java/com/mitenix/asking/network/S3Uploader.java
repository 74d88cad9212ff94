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

import k.u;

public class S3Uploader {

    private static HashMap<String, String> buildHeaders(Map<String, Object> authKeys,
                                                        String key, String mimeType, boolean noCacheControl) {
        HashMap<String,String> headerOverrides = new HashMap<>();
        // Add the S3 payload header.  Since we're not streaming, just send "UNSIGNED-PAYLOAD."
        headerOverrides.put("x-amz-content-sha256", "UNSIGNED-PAYLOAD");
        // Disable caching
        if (noCacheControl) headerOverrides.put("Cache-Control", "max-age=0, no-cache");
        // Create a fake Amazon Request
        DefaultRequest amazonRequest = new DefaultRequest("s3");
        amazonRequest.k(HttpMethodName.PUT);
        String endpointUrl = "https://" + authKeys.get("region");
        URI endpoint = null;
        try {
            endpoint = new URI(endpointUrl);
        } catch (Exception e) {
        }
        amazonRequest.i(endpoint);
        amazonRequest.l("/" + authKeys.get("bucket") + "/" + key);
        amazonRequest.j(headerOverrides);
        // Account for short-lived AWS credentials
        BasicSessionCredentials credentials = new BasicSessionCredentials((String) authKeys.get("AccessKeyId"), (String)
                authKeys.get("SecretAccessKey"), (String) authKeys.get("SessionToken"));
        // Unsigned Payload via PUT
        final AWS4Signer signer = new UnsignedPayloadSigner();
        signer.E(amazonRequest, credentials);
        return new HashMap(amazonRequest.e());
    }


    // Uploads the file to S3 with a signed PUT, reporting progress to the listener
    public static k.d_2<String> uploadFile(Map<String, Object> authKeys, String filePath, final ProgressRequestBody.ProgressListener progressListener, boolean noCacheControl) {
        // Build URL
        String url = "https://" + authKeys.get("region") + "/" + authKeys.get("bucket") + "/";
        // Build Retrofit
        u.b builder = new u.b();
        builder.b(url);
        // We need this to handle empty bodies
        builder.a(new NullOnEmptyConverterFactory());
        builder.a(k.z.a.a.f());
        u retrofit = builder.d();

        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath).toLowerCase();
        String mimeType;
        if(extension.equals("json")){
            mimeType = "application/json";
        }else {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        final File theFile = new File(filePath);
        ProgressRequestBody  body = new ProgressRequestBody(theFile, progressListener, mimeType);
        String key = authKeys.get("pathprefix") + theFile.getName();
        HashMap<String,String> headers = buildHeaders(authKeys, key, mimeType, noCacheControl );
        k.d_2<String> uploadCall = retrofit.b(S3UploadApi.class).putObject(key, headers, body);
        uploadCall.a();
        return uploadCall ;

    }
}
