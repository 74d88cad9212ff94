/*
 * Receives a downloaded file body for a ServerRequestTask. A successful reply is handed to a
 * PhotoUploadTask, and writeBodyToFile streams a body to filePath while driving an optional
 * progress dialog taken from the task's params. A failed reply deletes the temporary photo and
 * lets the task try access-token recovery. Otherwise it may navigate to the start screen before
 * delivering an error result.
 */
package com.mitenix.asking.network;

import android.app.ProgressDialog;

import com.mitenix.asking.AppUtils;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DownloadCallback implements Callback<ResponseBody> {

    // Streams the body into filePath, updating the progress dialog if one is set
    final boolean writeBodyToFile(ResponseBody body)
    {
        // Returns true only when the whole body is written and flushed; an IOException while
        // reading, writing or closing yields false.
        boolean result;
        File f;
        InputStream is;
        OutputStream os;
        try
        {
            f = new File(filePath);
            is = null;
            os = null;
            try
            {
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                byte[] buf = new byte[4096];
                long totalSize = body.contentLength();
                long downloadSize = 0;
                ProgressDialog progressDialog = (ProgressDialog)task.params.get("ProgressDialog");

                is = body.byteStream();
                os = new FileOutputStream(f);
                for (;;)
                {
                    int ret = is.read(buf);
                    if (ret == -1)
                    {
                        break;
                    }
                    os.write(buf, 0, ret);
                    downloadSize += ret;
                    if (progressDialog != null)
                    {
                        // Progress is the percentage of bytes read so far over the declared
                        // length; for example, 2048 of 8192 gives 25.
                        progressDialog.setProgress((int) ((double)downloadSize / (double)totalSize * 100.0));
                    }
                }

                os.flush();
                result = true;
            }
            catch (IOException e)
            {
                result = false;
            }
            finally
            {
                // Closing in finally releases the body stream and the file on every path.
                if (is != null)
                {
                    is.close();
                }
                if (os != null)
                {
                    os.close();
                }
            }
        }
        catch (IOException e)
        {
            result = false;
        }

        return result;
    }

    DownloadCallback(ServerRequestTask owner, String filePath, ServerRequestTask task)
    {
        this.filePath = filePath;
        this.task = task;
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t)
    {
        TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");

        task.deliverResult(result);
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
    {
        if (response.isSuccessful())
        {
            new PhotoUploadTask(this, response).execute();
        }
        else
        {
            // The temporary photo is removed before any branch, including the access-token
            // recovery that returns early.
            task.deleteTempPhoto();

            int httpcode = response.code();

            if (task.handleAccessTokenExpired(httpcode))
            {
                return;
            }

            // Start-up navigation still happens on failure when the option is present.
            if (task.params.get("optioncheckdisplaynameregistered") != null)
            {
                AppUtils.navigateOnStart(task.context, task.fragment);
            }

            String message = response.message();

            TaskResult result = new TaskResult(httpcode, "ServerURLErrorDomain");
            result.message = message;

            task.deliverResult(result);
        }
    }

    final String filePath;
    final ServerRequestTask task;
}
