/*
 * Second half of one URL's download, run off the main thread by AsyncTask.
 * DownloadCallback.onResponse starts it, and it streams the body through writeResponse and
 * replaces any existing target file with the temp file. It then consumes the head of the
 * downloader's URL list and hands control back to the main thread for the next URL or final
 * success.
 */
package com.mitenix.asking.folder;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.mitenix.asking.AppUtils;

import okhttp3.ResponseBody;

import java.io.File;

import retrofit2.Response;

// writes the downloaded body to the temp file and moves it to its final name
class WriteFileTask extends AsyncTask<Void, Void, Void> {
    final DownloadCallback callback;
    final Response response;

    WriteFileTask(DownloadCallback callback, Response response) {
        this.callback = callback;
        this.response = response;
    }
    @Override
    protected Void doInBackground(Void... voids) {
        callback.writeResponse((ResponseBody) response.body());
        response.headers();

        if(callback.folderPath != null && callback.fileName != null) {
            File newFile = new File(callback.tempPath);
            if(newFile.exists()) {
                String path = AppUtils.joinPath(callback.folderPath, callback.fileName);
                File file = new File(path);
                // Any existing file with the target name is deleted first, so the rename can take
                // its place.
                if(file.exists()) {
                    try {
                        file.delete();
                    } catch(Exception e) {e.printStackTrace();}
                }

                try {
                    newFile.renameTo(file);
                } catch(Exception e){}
            }
        }
        // Removing the head is what moves downloadFirst on to the next URL.
        callback.downloader.urls.remove(0);

        if(callback.downloader.urls.size() > 0) {
            new Handler(Looper.getMainLooper()).post(new NextFileRunnable(this));
        }
        else {
            new Handler(Looper.getMainLooper()).post(new CompleteRunnable(this));
        }

        return null;
    }
}
