package com.mitenix.asking.network;

/**
 * Runs confirmReceiveQueue as a separate message once every queued id is stored as unread.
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
