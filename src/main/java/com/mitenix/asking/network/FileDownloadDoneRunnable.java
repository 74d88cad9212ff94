/*
 * Posted to the main looper by FileDownloadTask, to deliver a null result on the UI thread.
 */
package com.mitenix.asking.network;

class FileDownloadDoneRunnable implements Runnable {
	FileDownloadDoneRunnable(FileDownloadTask fileDownloadTask){
		task = fileDownloadTask;
	}
	final FileDownloadTask task;
	
	@Override
	public void run() {

		task.callback.serverTask.deliverResult(null);
	}

}
