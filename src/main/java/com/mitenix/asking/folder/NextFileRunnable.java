/*
 * Posted to the main thread after a file is written while URLs remain. It signals onStart,
 * recomputes doneCount from the remaining URLs and downloads the next one.
 */
package com.mitenix.asking.folder;

class NextFileRunnable implements Runnable {
    final WriteFileTask task;
    NextFileRunnable(WriteFileTask task) {
        this.task = task;
    }
    @Override
    public void run() {
        task.callback.downloader.listener.onStart(task.callback.download);
        task.callback.downloader.doneCount = task.callback.downloader.totalCount - task.callback.downloader.urls.size();
        task.callback.download.downloadFirst();
    }
}
