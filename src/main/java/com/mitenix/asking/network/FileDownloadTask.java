package com.mitenix.asking.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import h.h0;
import h.x;

import k.t;

class FileDownloadTask extends AsyncTask<Void, Void, Void> {
	FileDownloadTask(FileDownloadCallback fileDownloadCallback, t<h0> _response){
		callback = fileDownloadCallback;
		response = _response;
	}
	final FileDownloadCallback callback;
	final k.t<h0> response;
	/**
	 * Writes the body to disk and reads headers off the main thread, then hands delivery back to
	 * it.
	 */
	@Override
	protected Void doInBackground(Void... args) {
		
		h0 dele = response.a();
		
		boolean fileWritten = callback.writeResponseToFile(dele);
		
		x headers = response.e();
		
		// The path is recorded only when every byte was written; a failed write leaves PHOTO_PATH
		// unset.
		if(fileWritten){callback.serverTask.result.put("PHOTO_PATH", callback.filePath);}
    	
    	// Both spellings are tried in turn; a missing tag just skips the phototag entry.
    	String tag = headers.a("Etag");
    	if(tag==null){tag = headers.a("ETag");}if(tag!=null){callback.serverTask.result.put("phototag", tag);}
		
		// A Handler bound to the main looper, since doInBackground runs on a worker thread.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		Runnable runnable = new FileDownloadDoneRunnable(this);
		uiHandler.post(runnable);
		
		
		return null;
	}

}
