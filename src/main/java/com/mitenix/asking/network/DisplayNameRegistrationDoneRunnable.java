/*
 * Runs on the main thread once PhotoUploadTask finishes. When the originating request's params
 * include optioncheckdisplaynameregistered, it first navigates through AppUtils.navigateOnStart;
 * in every case it then delivers a null result to the request task.
 */
package com.mitenix.asking.network;

import com.mitenix.asking.AppUtils;

class DisplayNameRegistrationDoneRunnable implements Runnable {
	DisplayNameRegistrationDoneRunnable(PhotoUploadTask photoUploadTask){
		task = photoUploadTask;
	}
	PhotoUploadTask task;

	@Override
	public void run() {
		
		if(task.callback.task.params.get("optioncheckdisplaynameregistered")!=null){
			AppUtils.navigateOnStart(task.callback.task.context, task.callback.task.fragment);
		}
		
		task.callback.task.deliverResult(null);
	}

}
