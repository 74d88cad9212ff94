/*
 * Posted with a zero delay by DisplayNameSaveCallback, so the account photo upload starts as a
 * later message on the handler's looper rather than inside onResponse.
 */
package com.mitenix.asking.network;

class DisplayNameSaveDelayedRunnable implements Runnable {
	DisplayNameSaveDelayedRunnable(DisplayNameSaveCallback displayNameSaveCallback){
		callback = displayNameSaveCallback;
	}
	final DisplayNameSaveCallback callback;

	@Override
	public void run() {
		callback.serverTask.uploadAccountPhoto();
	}

}
