package com.mitenix.asking.network;

/**
 * Posted to the main looper by RenamingFileDownloadTask to deliver success on the UI thread.
 */
class RenamingFileDownloadDoneRunnable implements Runnable {
	RenamingFileDownloadDoneRunnable(RenamingFileDownloadTask progressFileDownloadTask){
		task = progressFileDownloadTask;
	}
	RenamingFileDownloadTask task;

	@Override
	public void run() {
		
		// Null signals success; the tag was already stored in the result map.
		task.callback.serverTask.deliverResult(null);
	}

}
