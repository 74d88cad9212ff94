/*
 * Writes a survey's main.json from the database into its survey folder, then uploads the survey's
 * listed files one at a time with S3Uploader. Files that are missing locally are first handed to a
 * FileBatchDownloader, and are dropped from the upload list. startSync must be called first. When
 * the batch downloader finishes or errors, or when nothing was missing, an upload token is
 * requested, and its result map becomes the parameters for every upload. The files list, with the
 * file in flight at its head, is shared with the done, total, retries and filePath fields, and the
 * Listener hears of each step.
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
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.ProgressRequestBody;
import com.mitenix.asking.network.S3Uploader;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveyDownloader implements TaskResultListener, ProgressRequestBody.ProgressListener, FileBatchDownloader.Listener {
    public String surveyId;

    public SurveyType session;

    /**
     * When true, postError shows no alert, and the flag is passed to the task queue with the token
     * request.
     */
    public boolean quiet;

    /**
     * File names relative to the survey folder; the head is always the file being uploaded and is
     * removed only after a successful response.
     */
    private ArrayList<String> files;
    /**
     * Names found missing from disk in startSync; they go to the batch downloader, not to the
     * uploader.
     */
    private ArrayList<String> pendingFiles;

    private ProgressDialog dialog;

    /**
     * Result map of the upload-token task, passed unchanged to every S3Uploader.uploadFile call.
     */
    private Map<String, Object> params;

    private Context context;
    private Fragment fragment;
    private Listener listener;

    /**
     * Number of files to upload, fixed when the token arrives; done counts finished uploads and
     * drives the dialog percentage.
     */
    private int total;
    private int done;

    public FileBatchDownloader task;

    /**
     * Path of the upload in flight, kept so shouldRetry can resend the same file.
     */
    public String filePath;

    public int retries;
    private String message;

    /**
     * The FileBatchDownloader-typed callbacks relay the batch download phase; the
     * SurveyDownloader-typed ones report the upload phase.
     */
    public interface Listener {
        void onTaskReady(FileBatchDownloader task);

        void onProgress(SurveyDownloader task, Number done, Number total);
        void onTaskFailed(FileBatchDownloader task, TaskResult result);
        void onFileDone(SurveyDownloader task);
        void onDownloadFailed(SurveyDownloader task, TaskResult error);
        void onTaskFinished(FileBatchDownloader task);
        void onAllDone(SurveyDownloader task);
    }

    /**
     * The given list is stored rather than copied, so removals made by startSync and after each
     * upload also change the caller's list; null becomes an empty list.
     */
    public SurveyDownloader(Listener listener,
                                  Context context, Fragment fragment,
                                  String surveyId, ArrayList<String> files,
                                  ProgressDialog dialog, SurveyType session) {
        this.surveyId = surveyId;
        if(files != null) {
            this.files = files;
        } else {
            this.files = new ArrayList<>();
        }
        this.session = session;
        this.dialog = dialog;
        this.context = context;
        this.fragment = fragment;
        this.listener = listener;
    }

    /**
     * Uploads one file and, on success, chains to the next one through downloadNext, so the files
     * are sent strictly one after another.
     */
    private void downloadFile(final String filePath) {
        this.filePath = filePath;
        File file = new File(filePath);
        // A file that vanished since startSync is reported as error 501 with the file_not_saved
        // text, and the chain stops.
        if(!file.exists()) {
            String errorMessage = App.context.getResources().getString(R.string.file_not_saved);
            TaskResult result = new TaskResult(501, "ServerURLErrorDomain");
            result.message = errorMessage;
            postError(result);
            listener.onDownloadFailed(this, result);
            return;
        }

        // The encode flag passed to the uploader is true only for the file named exactly
        // main.json.
        boolean encode = file.getName().equals("main.json");
        final SurveyDownloader uploader = this;
        S3Uploader.uploadFile(params, filePath, this, encode)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if(response.isSuccessful()) {
                            if(dialog != null && total > 0) {
                                // Progress is set before done is updated, so with total 3 and done
                                // 0 the first success shows (0+1)/3*100 = 33%.
                                double progress = (done+1.0)/total*100.0;
                                dialog.setProgress((int)progress);
                            }
                            files.remove(0);
                            if(files.size() > 0) {
                                listener.onFileDone(uploader);
                                // After the removal, done = total - remaining; with total 3 and 2
                                // names left, done becomes 1.
                                done = total-files.size();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadNext();
                                    }
                                }, 0);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onAllDone(uploader);
                                    }
                                }, 0);
                            }
                        } else {
                            // A failed HTTP status may be retried; shouldRetry schedules the
                            // resend itself, so this call just returns.
                            int code = response.code();
                            if(shouldRetry(code)) {
                                return;
                            }

                            String message = response.message();
                            TaskResult result = new TaskResult(code, "ServerURLErrorDomain");
                            result.message = message;
                            uploader.postError(result);
                            listener.onDownloadFailed(uploader, result);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable throwable) {
                        // A transport failure gets code -1000 with no message and is never
                        // retried; showError skips alerts without a message.
                        TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");
                        uploader.postError(result);
                        listener.onDownloadFailed(uploader, result);
                    }
                });
    }

    /**
     * Precondition: files is non-empty. The retry counter is reset here, so each file gets its own
     * retry budget.
     */
    private void downloadNext() {
        String filePath = AppUtils.getSurveyFolder(context, surveyId, session) +
                File.separator + files.get(0);
        retries = 0;

        final SurveyDownloader uploader = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                uploader.downloadFile(filePath);
            }
        }, 0);
    }

    /**
     * Runs after the batch downloader ends; files then holds only the names that existed on disk
     * when startSync ran.
     */
    private void processNext() {
        if(files != null && files.size() > 0) {
            requestUploadToken();
        } else {
            final SurveyDownloader uploader = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onAllDone(uploader);
                }
            }, 0);
        }
    }

    /**
     * The batch downloader's completion and error callbacks come back through onAllDone and
     * onError below, which then move on to the upload phase.
     */
    private void startDownloadTask() {
        if(dialog != null) {
            dialog.setMessage(App.context.getResources().getString(R.string.downloading));
        }
        task = new FileBatchDownloader(this, context, fragment, surveyId, pendingFiles,
                dialog, session);
        task.silent = true;
        task.skipOnError = true;
        task.startDownload();
    }

    private void requestUploadToken() {
        if(dialog != null && message != null) {
            dialog.setProgress(0);
            dialog.setMessage(message);
        }

        // The token result arrives asynchronously in onTaskResult, which starts the first upload.
        Map<String, Object> params = new HashMap<>();
        params.put("surveyid", surveyId);
        App.taskQueue.submit(TaskType.SFSSTaskType_getsurveyuploadtoken, params, this, quiet, context, fragment);
    }

    // Retries the current file up to 3 times when the connection was lost (-1003)
    private boolean shouldRetry(int code) {
        // retries is raised before the test, so a -1003 failure is resent while retries is 1, 2 or
        // 3; the fourth -1003 on the same file returns false and is reported.
        retries++;
        if(-1003 == code &&
                3 >= retries) {
            final SurveyDownloader uploader = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploader.downloadFile(uploader.filePath);
                }
            }, 0);
            return true;
        } else {
            return false;
        }
    }

    private String getSurveyDir() {
        return AppUtils.getSurveyFolder(context, surveyId, session);
    }

    /**
     * Returns false only on an IOException while writing; failures of mkdirs or delete are just
     * printed.
     */
    private boolean saveMainJson() {
        SurveyDatabase2 db = SurveyDatabase2.getInstance(session);
        String mainJson = db.getSurveyValue(surveyId, "main_json", true);
        String surveyDir = AppUtils.getSurveyFolder(context, surveyId, session);

        File dir = new File(surveyDir);
        if(!dir.exists() || !dir.isDirectory()) {
            try {
                dir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String mainJsonPath = surveyDir+ File.separator + "main.json";
        File file = new File(mainJsonPath);
        // Any old main.json is deleted so the new content replaces it rather than following it.
        if(file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        file = new File(mainJsonPath);
        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);
            // If the database returns null, Writer.append writes the text "null" into the file.
            writer.append(mainJson);
            writer.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Null results and quiet mode show nothing; otherwise the alert is posted to the main looper
     * because showError builds UI.
     */
    private void postError(final TaskResult result) {
        if(result == null) {
            return;
        }

        if(quiet) {
            return;
        }

        final SurveyDownloader task = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.showError(result);
            }
        });
    }

    private void showError(TaskResult error) {
        if(error.message == null) {
            return;
        }

        // A 501 result, for example, reads as the localized error word, then 501, then the
        // message.
        String message = String.format("%s %d %s",
                context.getResources().getString(R.string.error),
                error.code,
                error.message);
        AppUtils.showAlert(message, context);
    }

    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult error) {
        if(error != null) {
            listener.onDownloadFailed(this, error);
            return;
        }

        if(TaskType.SFSSTaskType_getsurveyuploadtoken == task.taskType) {
            Map<String, Object> result = task.result;
            if(result != null) {
                this.params = result;
            }
            // Both values come from the same list size, so total equals the remaining file count
            // and done starts at 0.
            total = files.size();
            done = total-files.size();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloadNext();
                }
            }, 0);
        }

    }

    @Override
    public void onError(FileBatchDownloader task, TaskResult error) {
        // Only the current batch task advances the sequence; the listener is still told about any
        // task's error.
        if(task == this.task) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    processNext();
                }
            }, 0);
        }
        if(listener != null) {
            listener.onTaskFailed(task, error);
        }
    }

    @Override
    public void onFileDone2(FileBatchDownloader task) {
        listener.onTaskReady(task);
    }

    @Override
    public void onAllDone(FileBatchDownloader task) {
        // As in onError, only the current batch task moves on to processNext, while every task's
        // finish is forwarded.
        if(task == this.task) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    processNext();
                }
            }, 0);
        }
        if(listener != null) {
            listener.onTaskFinished(task);
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onProgress(long uploaded, long total) {
        // Listener progress is only forwarded when a dialog exists and the file count is known.
        if(dialog != null && this.total > 0) {
            double progress = (done + (double)uploaded/total)/this.total*100.0;
            dialog.setProgress((int)progress);

            if(listener != null) {
                listener.onProgress(this, uploaded, total);
            }
        }
    }

    /**
     * Returns true once work has been started or scheduled; upload results arrive later through
     * the listener.
     */
    public boolean startSync() {
        if(!saveMainJson()) {
            String message = App.context.getResources().getString(R.string.file_not_saved);
            TaskResult result = new TaskResult(501, "ServerURLErrorDomain");
            result.message = context.getResources().getString(R.string.error);
            postError(result);
            listener.onDownloadFailed(this, result);
            return false;
        }

        String surveyDir = getSurveyDir();
        pendingFiles = new ArrayList<>();
        ArrayList<String> files = this.files;

        int i;
        // Splits the names by existence on disk; missing ones are collected for the batch
        // downloader.
        for(i=0; i<files.size(); i++) {
            String fileName = files.get(i);
            String filePath = surveyDir + File.separator + fileName;
            File file = new File(filePath);
            if(!file.exists()) {
                pendingFiles.add(fileName);
            }
        }

        // remove(Object) drops the first equal name, so files keeps only the names already present
        // locally.
        for(i=0; i<pendingFiles.size(); i++) {
            String fileName = pendingFiles.get(i);
            this.files.remove(fileName);
        }

        // A batch download takes priority; the uploads then start from processNext after the batch
        // ends.
        if(pendingFiles != null && pendingFiles.size() > 0) {
            startDownloadTask();
        } else if(this.files != null && this.files.size() > 0) {
            requestUploadToken();
        } else {
            final SurveyDownloader task = this;
            // With nothing to fetch or upload, completion is still delivered asynchronously, after
            // startSync has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onAllDone(task);
                    }
                }
            }, 0);
        }
        return true;
    }
}
