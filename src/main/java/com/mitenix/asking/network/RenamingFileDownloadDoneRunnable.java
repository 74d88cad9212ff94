package com.mitenix.asking.network;

/**
 * Posted to the main looper by RenamingFileDownloadTask to deliver its result on the UI thread.
 */
class RenamingFileDownloadDoneRunnable implements Runnable {
	RenamingFileDownloadDoneRunnable(RenamingFileDownloadTask progressFileDownloadTask){
		task = progressFileDownloadTask;
	}
	RenamingFileDownloadTask task;

	@Override
	public void run() {
		
		// Null signals success; the tag was already stored in the result map.
		task.callback.serverTask.deliverResult(task.written ? null : new TaskResult(-1000, "ServerURLErrorDomain"));
	}

}
