package com.mitenix.asking.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.mitenix.asking.AppUtils;

import okhttp3.ResponseBody;
import okhttp3.Headers;

import java.io.File;

import retrofit2.Response;

class RenamingFileDownloadTask extends AsyncTask<Void, Void, Void> {
	RenamingFileDownloadTask(RenamingFileDownloadCallback renamingFileDownloadCallback, Response<ResponseBody> _response){
		callback = renamingFileDownloadCallback;
		response = _response;
	}
	RenamingFileDownloadCallback callback;
	Response<ResponseBody> response;
	boolean written;

	/**
	 * The move and tag steps run only after a successful write; a failed write or move is
	 * delivered as an error.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		
		written = callback.writeResponseToFile(response.body());
		
		Headers headers = response.headers();
		
		// With a folder given, the file is moved to folder/fileName, replacing any file already
		// there.
		if(written && callback.folder!=null){
			File f = new File(callback.filePath);
			if(f.exists()){
				String newPath = AppUtils.joinPath(callback.folder, callback.fileName);
				File f2 = new File(newPath);
				// The old target is moved aside first so the rename has no existing file to collide
				// with; it is put back if the rename fails.
				File old = new File(newPath + ".old");
				boolean hadOld = false;
				if(f2.exists()){try {old.delete(); hadOld = f2.renameTo(old);} catch (Exception ex){ex.printStackTrace();}}
				boolean moved = false;
				try{moved = f.renameTo(f2);}catch(Exception ex){}
				if(hadOld){try{if(moved){old.delete();}else{old.renameTo(f2);}}catch(Exception ex){ex.printStackTrace();}}
				if(!moved){written = false;}
			}
		}
    	
    	// Tries both header spellings; the value is stored as filetag.
    	String tag = headers.get("Etag");
    	if(tag==null){tag = headers.get("ETag");}if(tag!=null && written){callback.serverTask.result.put("filetag", tag);}

    	Handler uiHandler = new Handler(Looper.getMainLooper());
		Runnable runnable = new RenamingFileDownloadDoneRunnable(this);
		uiHandler.post(runnable);
		
		return null;
	}

}
