/*
 * Downloads a list of survey files one at a time into the survey's local folder. It submits one
 * getmysurveyfile request per file to App.taskQueue and advances when that request reports back
 * through onTaskResult. The head of pendingFiles is the file in flight: it is removed on success,
 * or on failure when skipOnError is set. Each next step is posted to the current thread's Handler
 * rather than called directly. Progress is totalCount minus the remaining list size and goes to
 * each request in a progress-dialog map. silent and skipOnError are read as the batch runs, so
 * they should be set before startDownload.
 */
package com.mitenix.asking.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Batch of files downloader.
 */
public class FileBatchDownloader implements TaskResultListener {
    public SurveyType session;
    public String surveyId;
    /**
     * When true, reportError shows no alert, and the flag is passed through to each queued
     * request.
     */
    public boolean silent;
    public Context context;
    public Fragment fragment;
    /**
     * When true, a failed file is dropped and the batch goes on. When false, the first failure
     * stops the batch and is passed to Listener.onError, with the failed file still at the head of
     * pendingFiles.
     */
    public boolean skipOnError;

    private Listener listener;
    private int doneCount; // 已完成下载的文件数
    private int totalCount; // 文件总数
    private ArrayList<String> pendingFiles; // 待更新的文件列表
    private ProgressDialog progressDialog; // 进度对话框.

    public FileBatchDownloader(Listener listener, Context context, Fragment fragment,
                               String surveyId, ArrayList<String> files, ProgressDialog progress,
                               SurveyType session) {
        this.session = session;
        this.surveyId = surveyId;
        this.context = context;
        this.fragment = fragment;
        // Copies the caller's list, since entries are removed from the head as files finish; a
        // null list becomes empty, which startDownload reports as an error.
        this.pendingFiles = files != null ? new ArrayList(files) : new ArrayList();
        this.progressDialog = progress;
        this.session = session;
        this.listener = listener;
    }

    /*
     * MARK TaskListener
     */
    private void notifyDone() {
        if (listener != null) {
            listener.onAllDone(this);
        }
    }

    private void notifyFileDone() {
        if (listener != null) {
            listener.onFileDone2(this);
        }
    }

    /**
     * Shared failure path. With skipOnError, it drops the head file and schedules either the next
     * download or, if none are left, onAllDone. Otherwise it hands the error to the listener and
     * schedules nothing, so the batch halts.
     */
    private void handleFileError(TaskResult error) {
        if (skipOnError) {
            if (!pendingFiles.isEmpty()) {
                pendingFiles.remove(0);
            }
            Handler handler;
            final FileBatchDownloader task = this;

            // for next
            if (pendingFiles.size() > 0) {
                // 更新进度
                doneCount = totalCount - pendingFiles.size();
                // Posting with zero delay lets the current callback return before the next request
                // is submitted; new Handler() binds to the calling thread's Looper.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        task.downloadNext();
                    }
                }, 0);
            } else {
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        task.notifyDone();
                    }
                }, 0);
            }
        } else {
            if (listener != null) {
                listener.onError(this, error);
            }
        }
    }

    /**
     * Makes sure the survey folder exists, then submits a request for the head of pendingFiles;
     * the outcome arrives in onTaskResult. A null entry is treated as a 501 failure and routed
     * through handleFileError like a server error.
     */
    private void downloadNext() {
        // 检查下载目录
        String folder = AppUtils.getSurveyFolder(context, surveyId, session);
        File fileFoder = new File(folder);

        // 如果文件不存在，或者不是文件夹
        if (!fileFoder.exists() || !fileFoder.isDirectory()) {
            // 创建下载目录
            try {
                fileFoder.mkdirs();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // 下载文件
        String file = (String) pendingFiles.get(0);
        if (file == null) {
            final TaskResult error = new TaskResult(501, "ServerURLErrorDomain");
            error.message = context.getResources().getString(R.string.error);
            reportError(error);
            handleFileError(error);
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("surveyid", surveyId);
        params.put("file", file);
        params.put("mycontactphotodownloadpath", folder); // 保存路径.

        // 进度条传递
        if (progressDialog != null && totalCount > 0) {
            // Sent only when a dialog exists and startDownload has set totalCount; index is the
            // number already finished, e.g. 1 with filecount 3 while the second file loads.
            HashMap MBProgressHUD_dictionary = new HashMap();
            MBProgressHUD_dictionary.put("ProgressDialog", progressDialog);
            MBProgressHUD_dictionary.put("filecount", (long) totalCount);
            MBProgressHUD_dictionary.put("index", (long) doneCount);
            params.put("MBProgressHUD_dictionary", MBProgressHUD_dictionary);
        }

        // 更新当前项目
        App.taskQueue.submit(TaskType.SFSSTaskType_getmysurveyfile, params, this, silent, context, fragment);
    }

    /**
     * Shows the error as an alert on the main thread unless silent is set; it does not notify the
     * listener, which the callers do separately.
     */
    private void reportError(final TaskResult error) {
        if (error == null) {
            return;
        }

        if (silent) {
            return;
        }

        final TaskResult t = error;
        final FileBatchDownloader task = this;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                task.showError(t);
            }
        });
    }

    private void showError(TaskResult error) {
        String description = String.format("%s %d %s",
                context.getResources().getString(R.string.error),
                error.code,
                error.message);

        if (error.message == null) {
            return;
        }

        AppUtils.showAlert(description, context);
    }

    /*
     * MARK ServerRequestTaskListener
     */
    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult error) {
        if (task == null) {
            return;
        }

        // Request errors skip reportError and go straight to handleFileError.
        if (error != null) {
            handleFileError(error);
            return;
        }

        // Results of other task types are ignored. onFileDone2 fires only while files remain, so
        // the last file's success is reported only through onAllDone. With 3 files, successes
        // leave 2 then 1 pending with doneCount 1 then 2, and the third success posts notifyDone.
        if (TaskType.SFSSTaskType_getmysurveyfile == task.taskType) {
            pendingFiles.remove(0);
            Handler handler;
            final FileBatchDownloader tast = this;

            // for next
            if (pendingFiles.size() > 0) {
                // 文件下载完成回调
                notifyFileDone();
                // 更新进度
                doneCount = totalCount - pendingFiles.size();
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        tast.downloadNext();
                    }
                }, 0);
            } else {
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        tast.notifyDone();
                    }
                }, 0);
            }
        }
    }

    /*
     * MARK Fetching files
     */
    public boolean startDownload() {
        // An empty list reports a 501 error and goes through handleFileError. With skipOnError,
        // nothing is removed and onAllDone follows.
        if (pendingFiles == null || pendingFiles.size() == 0) {
            final TaskResult error = new TaskResult(501, "ServerURLErrorDomain");
            error.message = context.getResources().getString(R.string.error);
            reportError(error);
            handleFileError(error);
            return false;
        }

        // totalCount is the batch size, and doneCount starts at 0 because nothing has been removed
        // yet.
        totalCount = pendingFiles.size();
        doneCount = totalCount - pendingFiles.size();

        Handler handler = new Handler();
        final FileBatchDownloader task = this;
        handler.postDelayed(new Runnable() {
            public void run() {
                task.downloadNext();
            }
        }, 0);

        return true;
    }

    /**
     * onFileDone2 follows each successful file but the last. onAllDone comes once the list is
     * emptied, and also for an empty list when skipOnError is set. onError comes on the first
     * failure when skipOnError is false.
     */
    public interface Listener {
        void onError(FileBatchDownloader task, TaskResult error);
        void onFileDone2(FileBatchDownloader task);
        void onAllDone(FileBatchDownloader task);
    }
}
