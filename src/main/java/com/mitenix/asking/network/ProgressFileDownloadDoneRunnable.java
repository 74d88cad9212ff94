package com.mitenix.asking.network;

/**
 * Posted to the main looper by ProgressFileDownloadTask to deliver its result on the UI thread.
 */
class ProgressFileDownloadDoneRunnable implements Runnable {
	ProgressFileDownloadDoneRunnable(ProgressFileDownloadTask progressFileDownloadTask){
		task = progressFileDownloadTask;
	}
	ProgressFileDownloadTask task;

	@Override
	public void run() {
		
		// Null signals success; the tag was already stored in the result map.
		task.callback.serverTask.deliverResult(task.written ? null : new TaskResult(-1000, "ServerURLErrorDomain"));
	}

}
