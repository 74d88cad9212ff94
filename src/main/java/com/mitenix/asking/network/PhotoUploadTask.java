/*
 * Writes the response body through the callback's writeBodyToFile on a background thread. Only if
 * that write succeeds are the response headers passed to saveContactPhoto on the callback's task.
 * It then posts DisplayNameRegistrationDoneRunnable to the main looper, which finishes the request
 * in either case.
 */
package com.mitenix.asking.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import okhttp3.ResponseBody;
import okhttp3.Headers;

import retrofit2.Response;

class PhotoUploadTask extends AsyncTask<Void, Void, Void> {
	PhotoUploadTask(DownloadCallback downloadCallback, Response<ResponseBody> _response){
		callback = downloadCallback;
		response = _response;
	}
	DownloadCallback callback;
	Response<ResponseBody> response;

	@Override
	protected Void doInBackground(Void... params) {
		
		boolean fileWritten = callback.writeBodyToFile(response.body());
		
		Headers headers = response.headers();
    	
    	if(fileWritten){
    		callback.task.saveContactPhoto(headers);
    	}

    	Handler uiHandler = new Handler(Looper.getMainLooper());
		Runnable runnable = new DisplayNameRegistrationDoneRunnable(this);
		uiHandler.post(runnable);
		
		return null;
	}

}
