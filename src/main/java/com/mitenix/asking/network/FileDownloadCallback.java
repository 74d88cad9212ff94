/*
 * Receives a file download response. A successful one goes to FileDownloadTask, which writes the
 * body to filePath off the main thread through writeResponseToFile. On an HTTP error the temporary
 * photo is deleted first. A TaskResult with the status code and message is then delivered, unless
 * handleAccessTokenExpired returns true for that code. While bytes arrive, writeResponseToFile
 * updates the ProgressDialog stored in the task's params, if there is one.
 */
package com.mitenix.asking.network;

import android.app.ProgressDialog;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FileDownloadCallback implements Callback<ResponseBody> {
	FileDownloadCallback(ServerRequestTask serverRequestTask, String path, ServerRequestTask serverRequestTask2){
		filePath = path;
		serverTask = serverRequestTask2;
	}
	final String filePath;
	final ServerRequestTask serverTask;
	
	/**
	 * Copies the body in 4096-byte chunks. It returns true only when the whole stream was written
	 * and flushed; any IOException, including one thrown while closing the streams, returns false.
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
	            ProgressDialog dialog = (ProgressDialog)serverTask.params.get("ProgressDialog");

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
	                	// Percentage of the declared content length: for example, 2048 of 8192
	                	// bytes gives 25.
	                	dialog.setProgress((int)(((double)fileSizeDownloaded/(double)(fileSize))*100));
	                }
	            }

	            outputStream.flush();

	            return true;
	        } catch (IOException e) {
	            return false;
	        } finally {
	            // The streams are closed on both the success and the failure path.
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
			FileDownloadTask task;
			task = new FileDownloadTask(this, response);
			// execute runs doInBackground on a background thread, so the file write happens off
			// the callback's thread.
			task.execute();
		}
		else{
			serverTask.deleteTempPhoto();
			int code = response.code();
			if(serverTask.handleAccessTokenExpired(code)) {return;}
			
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
