/*
 * Writes a successful download to disk in the background, then records results in the shared
 * ServerRequestTask result map. PHOTO_PATH is stored only when the write succeeded; phototag is
 * stored from the response's entity tag header whenever that header is present. Completion is then
 * posted to the main looper through FileDownloadDoneRunnable.
 */
package com.mitenix.asking.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import okhttp3.ResponseBody;
import okhttp3.Headers;

import retrofit2.Response;

class FileDownloadTask extends AsyncTask<Void, Void, Void> {
	FileDownloadTask(FileDownloadCallback fileDownloadCallback, Response<ResponseBody> _response){
		callback = fileDownloadCallback;
		response = _response;
	}
	final FileDownloadCallback callback;
	final Response<ResponseBody> response;
	@Override
	protected Void doInBackground(Void... args) {
		
		ResponseBody dele = response.body();
		
		boolean fileWritten = callback.writeResponseToFile(dele);
		
		Headers headers = response.headers();
		
		if(fileWritten){callback.serverTask.result.put("PHOTO_PATH", callback.filePath);}
    	
    	String tag = headers.get("Etag");
    	if(tag==null){tag = headers.get("ETag");}if(tag!=null){callback.serverTask.result.put("phototag", tag);}
		
		Handler uiHandler = new Handler(Looper.getMainLooper());
		Runnable runnable = new FileDownloadDoneRunnable(this);
		uiHandler.post(runnable);
		
		
		return null;
	}

}
