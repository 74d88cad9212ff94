/*
 * Retrofit callback for one URL of a FileDownloader; FileDownloader passes itself as both
 * downloader and download. A successful response goes to a WriteFileTask, which streams it through
 * writeResponse off the main thread. An HTTP error deletes the temp file, may schedule a retry,
 * and otherwise reports the error. A transport failure is reported directly.
 */
package com.mitenix.asking.folder;

import android.app.ProgressDialog;

import com.mitenix.asking.network.TaskResult;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit2.Callback;
import retrofit2.Response;

class DownloadCallback implements Callback<ResponseBody> {
    final FileDownloader downloader;
    final String tempPath;
    final String folderPath;
    final String fileName;
    final FileDownloader download;
    DownloadCallback(FileDownloader downloader, String tempPath, String folderPath, String fileName, FileDownloader download) {
        this.downloader = downloader;
        this.tempPath = tempPath;
        this.folderPath = folderPath;
        this.fileName = fileName;
        this.download = download;
    }
    /**
     * Copies the body to tempPath in 4096-byte chunks and updates the shared progress dialog after
     * each chunk. Returns false if reading, writing or closing threw an IOException.
     */
    final boolean writeResponse(ResponseBody responseBody) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean ok = true;

        try {
            byte[] fileReader = new byte[4096];

            long contentLength = responseBody.contentLength();
            long count = downloader.totalCount;
            long current = downloader.doneCount;

            long fileSizeDownloaded = 0;

            File newFile = new File(this.tempPath);
            inputStream = responseBody.byteStream();
            outputStream = new FileOutputStream(newFile);

            ProgressDialog progressDialog = downloader.progressDialog;
            while (true) {
                int read = inputStream.read(fileReader);

                if (read == -1) {
                    break;
                }

                outputStream.write(fileReader, 0, read);

                fileSizeDownloaded += read;
                // overall progress across all files of this downloader
                if(progressDialog != null && count > 0) {
                    // Files already done plus this file's fraction, divided by the total. E.g. 4
                    // URLs, 1 done and 2048 of 4096 bytes read: (1 + 0.5) / 4 = 0.375, shown as
                    // 37.
                    float f = ((float)current + (float)fileSizeDownloaded / ((float)contentLength));
                    f /= (float)count;
                    progressDialog .setProgress((int)(f * ((float)(100))));
                }
            }

            outputStream.flush();

        } catch (IOException e) {
            ok = false;
        } finally {
            // Both streams are closed even after a failure, so no file handle on the temp path
            // stays open.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                ok = false;
            }
        }
        return ok;
    }
    @Override
    public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
        if(response.isSuccessful()) {
            WriteFileTask task = new WriteFileTask(this, response);
            task.execute();
        }
        else {
            // The temp file is removed first, whether or not a retry follows.
            download.deleteTempFile();
            int code = response.code();
            // When a retry was scheduled, no alert is shown and no error is reported, so the
            // listener only hears the final outcome.
            if(download.retryOnError(code)) return;

            String message = response.message();

            TaskResult result = new TaskResult(code, "ServerURLErrorDomain");
            result.message = message;
            download.notifyError(result);
            downloader.listener.onError(download, result);
        }
    }
    @Override
    public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
        // Transport failures carry code -1000 and are never retried.
        TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");
        download.notifyError(result);
        downloader.listener.onError(download, result);
    }

}
