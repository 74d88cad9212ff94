/*
 * Downloads a list of URLs one at a time into a survey's folder. start records the total and
 * schedules downloadFirst, which always takes the head of urls. downloadUrl writes into a fixed
 * temp file, and the DownloadCallback and WriteFileTask pair renames it, removes the head URL and
 * then downloads the next one or reports success. urls is consumed in place, so doneCount is
 * derived as totalCount minus the remaining size. Errors show as alerts unless silent, and are
 * passed to the listener.
 */
package com.mitenix.asking.folder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.network.ApiService;
import com.mitenix.asking.network.TaskResult;

import okhttp3.ResponseBody;

import java.io.File;
import java.util.ArrayList;

public class FileDownloader {
    private Context context;
    SurveyType surveyType;

    public interface FileDownloadListener {
        void onStart(FileDownloader sender);
        void onSuccess(FileDownloader sender);
        void onError(FileDownloader sender, TaskResult result);
    }
    FileDownloadListener listener;

    ArrayList<String> urls;
    ProgressDialog progressDialog;
    public boolean silent;
    /**
     * doneCount and totalCount feed the progress formula in DownloadCallback, with doneCount =
     * totalCount - urls.size().
     */
    int doneCount;
    int totalCount;
    String surveyId;
    /**
     * Remembers the current URL so a retry requests the same one again.
     */
    private String url;
    /**
     * Per-URL budget: reset in downloadFirst and incremented in retryOnError.
     */
    private int retryCount;

    public FileDownloader(FileDownloadListener listener, Context context, Fragment fragment, String surveyId, ArrayList<String> urls, ProgressDialog progress, SurveyType type) {

        this.listener = listener;
        this.context = context;
        this.urls = urls;
        this.progressDialog = progress;
        this.surveyType = type;
        this.surveyId = surveyId;
    }

    /**
     * Creates the survey folder if needed, clears any leftover temp file, derives the target name
     * from the URL and enqueues an asynchronous GET with a DownloadCallback. A null folder or URL
     * reports error 501 instead.
     */
    private void downloadUrl(String u) {
        this.url = u;
        String folder = AppUtils.getSurveyFolder(context, this.surveyId, this.surveyType);
        if(folder != null && u != null) {
            // Every URL uses the same temp name in the folder, so two downloads into one survey
            // folder would share this path.
            String path = folder + File.separator + "sfstmpfile.tmp";
            File folderFile = new File(folder);
            if(!folderFile.exists() || !folderFile.isDirectory()) {
                try {
                    folderFile.mkdirs();

                } catch(Exception e) {e.printStackTrace();}
            }

            File oldFile = new File(path);
            if(oldFile.exists()) {
                try {
                    oldFile.delete();
                } catch(Exception e) {e.printStackTrace();}
            }
            // If no name is guessed, the text after the last '/' is used, e.g. "a/b/logo.png"
            // gives "logo.png".
            String filename = URLUtil.guessFileName(u, null, null);
            if(filename == null)
                filename = u.substring(u.lastIndexOf('/')+1);

            DownloadCallback callback = new DownloadCallback(this, path, folder, filename, this);
            ApiService downloadService = ApiService.retrofit.create(ApiService.class);
            retrofit2.Call<ResponseBody> downloadCall = downloadService.getByUrl(u);
            downloadCall.enqueue(callback);
        } else {
            Resources res = App.context.getResources();
            res.getString(R.string.error);
            TaskResult result = new TaskResult(501, "ServerURLErrorDomain");
            result.message = context.getResources().getString(R.string.error);

            this.notifyError(result);
            listener.onError(this, result);
        }
    }

    /**
     * Always downloads urls.get(0), so the list must not be empty. start checks this, and
     * WriteFileTask schedules the next call only while URLs remain.
     */
    final void downloadFirst() {
        String folder = AppUtils.getSurveyFolder(context, this.surveyId, this.surveyType);
        File folderFile = folder != null ? new File(folder) : null;
        if(folderFile != null && (!folderFile.exists() || !folderFile.isDirectory())) {
            try {
                folderFile.mkdirs();

            } catch(Exception e) {e.printStackTrace();}
        }
        String u = urls.get(0);

        if(u == null) {
            Resources res = App.context.getResources();
            res.getString(R.string.error);
            TaskResult result = new TaskResult(501, "ServerURLErrorDomain");
            result.message = context.getResources().getString(R.string.error);

            this.notifyError(result);
            listener.onError(this, result);
            return;
        } else{
            // Reset so each URL gets its own retry budget.
            retryCount = 0;
            downloadUrl(u);
        }
    }

    /**
     * Every call is counted, even for codes that are not retried. E.g. after a reset, calls 1 to 3
     * with -1003 schedule a new download of url and return true; the fourth returns false, so the
     * caller reports the error.
     */
    final boolean retryOnError(int code) {
        retryCount += 1;
        // only error code -1003 is retried, at most three times
        if(-1003 != code || 3 < retryCount)
            return false;

        final FileDownloader downloader = this;
        // Posted rather than called, so the retry starts after the current callback returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                downloader.downloadUrl(downloader.url);
            }
        },0);

        return true;
    }

    final void deleteTempFile() {
        //delete old or tmp file
        String folder = AppUtils.getSurveyFolder(context, this.surveyId, this.surveyType);
        if(folder == null) return;
        String path = folder + File.separator + "sfstmpfile.tmp";
        File oldFile = new File(path);
        try {
            oldFile.delete();
        } catch(Exception e) {e.printStackTrace();}
    };

    /**
     * silent suppresses only the alert; callers still call listener.onError themselves. Posting to
     * the main looper keeps the alert on the UI thread whichever thread calls this.
     */
    final void notifyError(TaskResult r) {
        if(r == null || silent) return;

        final TaskResult result = r;
        final FileDownloader downloader = this;
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                downloader.showError(result);
            }
        });
    }
    /**
     * An error without a message shows nothing. Otherwise the text is the error string, the code
     * and the message, e.g. "<error> 501 <message>".
     */
    private void showError(TaskResult r) {
        if(r.message == null) return;
        Resources res = context.getResources();
        String errorText = res.getString(R.string.error);
        String message = String.format("%s %d %s", errorText, r.code, r.message);
        AppUtils.showAlert(message, context);
    }

    /**
     * A null or empty list reports error 501 and returns false. Otherwise true is returned and
     * downloading begins on a later Handler turn.
     */
    public boolean start()
    {
        if(urls == null || urls.size() == 0)
        {
            Resources res = App.context.getResources();
            res.getString(R.string.error);
            TaskResult result = new TaskResult(501, "ServerURLErrorDomain");
            result.message = context.getResources().getString(R.string.error);

            this.notifyError(result);
            listener.onError(this, result);
            return false;
        }

        totalCount = urls.size();

        // Zero at this point, since nothing has been consumed yet; NextFileRunnable recomputes it
        // after each file.
        doneCount = totalCount - urls.size();
        final FileDownloader downloader = this;
        // new Handler() binds to the calling thread's Looper, so start must run on a Looper
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                downloader.downloadFirst();
            }
        },0);

        return true;
    }

}
