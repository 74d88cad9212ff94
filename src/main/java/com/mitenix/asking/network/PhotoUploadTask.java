package com.mitenix.asking.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import h.h0;
import h.x;

import k.t;

/**
 * Writes the downloaded body off the main thread, then finishes on the UI thread.
 */
class PhotoUploadTask extends AsyncTask<Void, Void, Void> {
	PhotoUploadTask(DownloadCallback downloadCallback, t<h0> _response){
		callback = downloadCallback;
		response = _response;
	}
	DownloadCallback callback;
	t<h0> response;

	@Override
	protected Void doInBackground(Void... params) {
		
		boolean fileWritten = callback.writeBodyToFile(response.a());
		
		x headers = response.e();
    	
    	// The contact photo is saved from the headers only when the file was fully written.
    	if(fileWritten){
    		callback.serverTask.saveContactPhoto(headers);
    	}

    	Handler uiHandler = new Handler(Looper.getMainLooper());
		Runnable runnable = new DisplayNameRegistrationDoneRunnable(this);
		uiHandler.post(runnable);
		
		return null;
	}

}
