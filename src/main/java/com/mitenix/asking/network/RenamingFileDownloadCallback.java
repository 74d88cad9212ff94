/*
 * Receives a file download response. A successful one goes to RenamingFileDownloadTask. After
 * writing filePath, that task moves the file to folder/fileName, keeping the previous target aside
 * until the move succeeds and reporting a failed move as an error. On an HTTP error the temporary
 * photo is deleted, and a TaskResult with the status code and message is delivered unless
 * handleAccessTokenExpired or retryOnConnectionError returns true. While writing, progress goes to
 * a multi-file dialog from MBProgressHUD_dictionary, or else to a single-file ProgressDialog from
 * the params.
 */
package com.mitenix.asking.network;

import android.app.ProgressDialog;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RenamingFileDownloadCallback implements Callback<ResponseBody> {
	RenamingFileDownloadCallback(ServerRequestTask serverRequestTask, String path, ServerRequestTask serverRequestTask2, String fold, String newFileName){
		filePath = path;
		serverTask = serverRequestTask2;
		folder = fold;
		fileName = newFileName;
	}
	final String filePath;
	final ServerRequestTask serverTask;
	final String folder, fileName;
	
	/**
	 * Copies the body to filePath in 4096-byte chunks. True means the body was fully written and
	 * flushed. Any IOException, including one raised on close, yields false and leaves whatever
	 * bytes were already written in the file.
	 */
	final boolean writeResponseToFile(ResponseBody body) {
	    try {
	        File futureFile = new File(filePath);

	        InputStream inputStream = null;
	        OutputStream outputStream = null;

	        try {
	            byte[] fileReader = new byte[4096];

	            long fileSize = body.contentLength();
	            long fileSizeDownloaded = 0;
	            @SuppressWarnings("unchecked")
				HashMap<String,Object> progressParams = (HashMap<String, Object>) serverTask.params.get("MBProgressHUD_dictionary");
	            
	            ProgressDialog dialog = null;
	            Number fileCount = null, index = null;
	            
	            // fileCount and index are read together with the multi-file dialog and are used
	            // only in the branch where that dialog is non-null.
	            if(progressParams!=null){
	            	fileCount = (Number) progressParams.get("filecount");
	            	index = (Number) progressParams.get("index");
	            	dialog = (ProgressDialog) progressParams.get("ProgressDialog");
	            }
	            
	            ProgressDialog dialog2 = null;
	            
	            // The multi-file dialog takes precedence; the params-level dialog serves only as
	            // the fallback.
	            if(dialog==null){
	            	dialog2 = (ProgressDialog)serverTask.params.get("ProgressDialog");
	            }

	            inputStream = body.byteStream();
	            outputStream = new FileOutputStream(futureFile);

	            while (true) {
	                int read = inputStream.read(fileReader);

	                if (read == -1) {
	                    break;
	                }

	                outputStream.write(fileReader, 0, read);

	                fileSizeDownloaded += read;
	                
	                if(dialog!=null){
		                // Combined progress across files: for example, a quarter of file index 3
		                // out of 4 gives (0.25 + 3) / 4 × 100 = 81.
		                dialog.setProgress((int)(((((float)fileSizeDownloaded)/((float)(fileSize)))+index.floatValue())/fileCount.floatValue()*100));
	                }
	                else if(dialog2!=null){
	                	// Per-file percentage: for example, 3000 of 6000 bytes gives 50.
	                	dialog2.setProgress((int)(((double)fileSizeDownloaded/(double)(fileSize))*100));
	                }
	            }

	            outputStream.flush();

	            return true;
	        } catch (IOException e) {
	            return false;
	        } finally {
	            if (inputStream != null) {
	                inputStream.close();
	            }

	            if (outputStream != null) {
	                outputStream.close();
	            }
	        }
	    } catch (IOException e) {
	        return false;
	    }
	}
	
	@Override
	public void onResponse(Call<ResponseBody> call,
        Response<ResponseBody> response) {
		// The write and the rename happen on the task's background thread; the result is delivered
		// later from the main looper.
		if(response.isSuccessful()){
			
			RenamingFileDownloadTask task;
			task = new RenamingFileDownloadTask(this, response);
			task.execute();
		}
		else{
			serverTask.deleteTempPhoto();
			int code = response.code();
			if(serverTask.handleAccessTokenExpired(code)) {return;}
			// Runs only if the token check did not claim the code; a true return means no result
			// is delivered here.
			if(serverTask.retryOnConnectionError(code)){return;}
			
	    	String errorMessage = response.message();
	    	TaskResult result = new TaskResult(code, "ServerURLErrorDomain");
	    	result.message = errorMessage;
	    	serverTask.deliverResult(result);
		}
    }
    // Reports a failed request as error -1000.
    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
    	TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");
    	serverTask.deliverResult(result);
    }
}
