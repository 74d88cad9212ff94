/*
 * Posted to the main thread once the last URL is written; reports the downloader's success to its
 * listener.
 */
package com.mitenix.asking.folder;

class CompleteRunnable implements Runnable {
    final WriteFileTask task;
    CompleteRunnable(WriteFileTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        task.callback.downloader.listener.onSuccess(task.callback.download);
    }
}
