/*
 * Wraps a FileDownloader for callers that only need a completion signal. start registers the task
 * with App.taskHolder and launches the downloader. Either outcome from that downloader leads to
 * finish, which notifies the listener and releases the task. The listener is not told whether the
 * download succeeded.
 */
package com.mitenix.asking.folder;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.network.TaskResult;

import java.util.ArrayList;

public class DownloadTask implements FileDownloader.FileDownloadListener {
    public interface DownloadListener {
        void onTaskFinished(DownloadTask sender);
    }
    public DownloadListener listener;
    private FileDownloader downloader;
    public boolean silent;

    public DownloadTask(DownloadListener listener, Context context, Fragment fragment, String surveyid, ArrayList<String> urls, SurveyType type)
    {
        this.listener = listener;
        // No progress dialog is passed, so downloads under this task update no progress.
        this.downloader = new FileDownloader(this, context, fragment, surveyid, urls, null, type);
    }

    private void finish() {
        if(this.listener != null) {
            listener.onTaskFinished(this);
        }
        App.taskHolder.release(this);
    }

    @Override
    public void onStart(FileDownloader sender) {

    }

    @Override
    public void onSuccess(FileDownloader sender) {
        // Callbacks from any other downloader are ignored. finish is deferred through a Handler so
        // it runs after the downloader's own callback returns.
        if(this.downloader == sender) {
            final DownloadTask task = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    task.finish();
                }
            }, 0);
        }
    }

    @Override
    public void onError(FileDownloader sender, TaskResult result) {
        if(this.downloader == sender) {
            final DownloadTask task = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    task.finish();
                }
            }, 0);
        }
    }

    public boolean start()
    {
        if(this.downloader != null) {
            // Retained before starting and released in finish. silent must be set before start,
            // because it is copied to the downloader only here.
            App.taskHolder.retain(this);
            this.downloader.silent = this.silent;
            this.downloader.start();
        }
        return false;
    }
}
