/*
 * Runs the download write off the main thread and records whether it succeeded in written. It then
 * posts ProgressFileDownloadDoneRunnable to the main looper, which delivers null after a
 * successful write and error -1000 otherwise.
 */
package com.mitenix.asking.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.mitenix.asking.AppUtils;

import okhttp3.ResponseBody;
import okhttp3.Headers;

import java.io.File;

import retrofit2.Response;

class ProgressFileDownloadTask extends AsyncTask<Void, Void, Void> {
	ProgressFileDownloadTask(ProgressFileDownloadCallback progressFileDownloadCallback, Response<ResponseBody> _response){
		callback = progressFileDownloadCallback;
		response = _response;
	}
	ProgressFileDownloadCallback callback;
	Response<ResponseBody> response;
	boolean written;

	/**
	 * The move and tag steps run only after a successful write; a failed one is delivered as an
	 * error.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		
		written = callback.writeResponseToFile(response.body());
		
		Headers headers = response.headers();
		
		// With no folder, the file stays at filePath; otherwise it is moved to folder/fileName.
		if(written && callback.folder!=null){
			File f = new File(callback.filePath);
			if(f.exists()){
				String newPath = AppUtils.joinPath(callback.folder, callback.fileName);
				File f2 = new File(newPath);
				// An existing target is deleted first; a failure there is only logged, and the
				// rename is attempted anyway.
				if(f2.exists()){try {f2.delete();} catch (Exception ex){ex.printStackTrace();}}
				try{f.renameTo(f2);}catch(Exception ex){}
			}
		}
    	
    	String tag = headers.get("Etag");
    	// The tag is stored under filetag, which is a different key from the phototag that
    	// FileDownloadTask uses.
    	if(tag==null){tag = headers.get("ETag");}if(tag!=null && written){callback.serverTask.result.put("filetag", tag);}

    	Handler uiHandler = new Handler(Looper.getMainLooper());
		Runnable runnable = new ProgressFileDownloadDoneRunnable(this);
		uiHandler.post(runnable);
		
		return null;
	}

}
