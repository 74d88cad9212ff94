/*
 * Receives a file download response. A successful one goes to ProgressFileDownloadTask, which
 * writes the body to filePath through writeResponseToFile and may then move it to folder/fileName.
 * Progress goes either to a multi-file dialog taken from the MBProgressHUD_dictionary params,
 * which shows overall progress across filecount files, or else to a single-file ProgressDialog
 * from the params. On an HTTP error the temporary photo is deleted, and a TaskResult is delivered
 * unless handleAccessTokenExpired or retryOnConnectionError returns true.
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

class ProgressFileDownloadCallback implements Callback<ResponseBody> {
	ProgressFileDownloadCallback(ServerRequestTask serverRequestTask, String path, ServerRequestTask serverRequestTask2, String fold, String newFileName){
		filePath = path;
		serverTask = serverRequestTask2;
		folder = fold;
		fileName = newFileName;
	}
	final String filePath;
	final ServerRequestTask serverTask;
	final String folder, fileName;
	
	/**
	 * Returns true only when the whole body was copied and flushed; any IOException, even one
	 * raised while closing, returns false.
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
	            
	            // Without the dictionary, all three values stay null, and only the single-file
	            // dialog can be used.
	            if(progressParams!=null){
	            	fileCount = (Number) progressParams.get("filecount");
	            	index = (Number) progressParams.get("index");
	            	dialog = (ProgressDialog) progressParams.get("ProgressDialog");
	            }
	            
	            ProgressDialog dialog2 = null;
	            
	            // The single-file dialog is looked up only when there is no multi-file dialog, so
	            // at most one dialog is updated.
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
		                // Overall percentage = (fraction of this file + index of files before it)
		                // / filecount × 100: for example, half of file index 1 of 4 gives (0.5 +
		                // 1) / 4 × 100 = 37.
		                dialog.setProgress((int)(((((float)fileSizeDownloaded)/((float)(fileSize)))+index.floatValue())/fileCount.floatValue()*100));
	                }
	                else if(dialog2!=null){
	                	// Single-file percentage: for example, 1024 of 4096 bytes gives 25.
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
		if(response.isSuccessful()){
			
			ProgressFileDownloadTask task;
			task = new ProgressFileDownloadTask(this, response);
			task.execute();
		}
		else{
			serverTask.deleteTempPhoto();
			int code = response.code();
			if(serverTask.handleAccessTokenExpired(code)) {return;}
			// Checked only after the token check. If either check returns true, handling ends here
			// without delivering a result.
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
