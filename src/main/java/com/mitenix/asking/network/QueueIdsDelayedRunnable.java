package com.mitenix.asking.network;

/**
 * Runs confirmReceiveQueue as a separate message when every queued id is already read.
 */
class QueueIdsDelayedRunnable implements Runnable {
	
	QueueIdsDelayedRunnable(QueueIdsCallback queueIdsCallback){

		this.callback = queueIdsCallback;
	}
	
	QueueIdsCallback callback;

	@Override
	public void run() {
		callback.serverTask.confirmReceiveQueue();
	}
}
