/*
 * Asks the server for one survey's current file list, then downloads those files through a
 * SurveyDownloader and relays that downloader's events to a Callback. requestUpdate sends
 * main.json plus any requested files, along with the survey's logo and title from its cached
 * main_json. The response in onTaskResult yields the list to download, led by main.json, and
 * stores the survey's updatetime. Each next step is posted to the current thread's Handler. The
 * SurveyDownloader.Listener methods forward to Callback methods, and onProgress also drives the
 * progress dialog when the event comes from this updater's own downloader.
 */
package com.mitenix.asking.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mitenix.asking.App;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListUpdater implements TaskResultListener, SurveyDownloader.Listener {
    private Callback downloader; // 更新器
    private Context context;
    private Fragment fragment;
    private ArrayList<String> requestedFiles; // 指定的文件列表
    /**
     * Set from the server response; it stays null until a response with a result arrives, and
     * startDownload does nothing while it is null.
     */
    private ArrayList<String> fileNames;
    private ProgressDialog progressDialog;

    public SurveyType session;
    public SurveyDownloader downloadTask;
    public String surveyId;
    /**
     * Copied into the SurveyDownloader's quiet flag when the download starts, so it has to be set
     * before the list response arrives.
     */
    public boolean showProgress; // 后台

    public FileListUpdater(Callback downloader, Context context, Fragment fragment, String surveyId,
                           ArrayList<String> files, ProgressDialog progress, SurveyType session ) {
        this.downloader = downloader;
        this.context = context;
        this.fragment = fragment;
        this.requestedFiles = files;
        this.progressDialog = progress;
        this.surveyId = surveyId;
        this.session = session;
    }

    /**
     * Each call builds a new SurveyDownloader and replaces downloadTask, so from then on
     * onProgress updates the dialog only for the newest one.
     */
    private void startDownload() {
        if (fileNames != null) {
            downloadTask = new SurveyDownloader(this, context, fragment, surveyId, fileNames, progressDialog, session);
            downloadTask.quiet = showProgress;
            downloadTask.startSync();
        }
    }

    /*
     * MARK ServerRequestTaskListener
     */
    @Override
    public void onTaskResult(ServerRequestTask requestTask, final TaskResult error) {
        // Any request failure is reported through onUpdateFailed from a posted runnable, and no
        // download starts.
        if (error != null) {
            Handler handler = new Handler();
            final FileListUpdater updater = this;
            handler.postDelayed(new Runnable() {
                public void run() {
                    downloader.onUpdateFailed(updater, error);
                }
            }, 0);
            return;
        }

        if (TaskType.SFSSTaskType_updatesurveyfilelist == requestTask.taskType) {
            // 1.获取文件列表
            if (requestTask.result != null) {
                ArrayList<String> list = new ArrayList<String>();
                // main.json always comes first, and any copy of it from the server is skipped. A
                // response listing a.png and main.json gives main.json, a.png; other duplicates
                // are kept.
                list.add("main.json");

                List collection = (List) requestTask.result.get("files");
                if (collection != null && collection instanceof List) {
                    for (int index = 0; index < collection.size(); index++) {
                        String file = (String) collection.get(index);
                        if (file != null && file instanceof String && !file.equals("main.json")) {
                            list.add(file);
                        }
                    }
                }

                // 2.获取问卷更新时间
                String updatetime = (String) requestTask.result.get("updatetime");
                // The update time is written to SurveyDatabase2 only when the server sent one.
                if (updatetime != null && updatetime instanceof String) {
                    SurveyDatabase2.getInstance(session)
                            .putSurveyValue(surveyId, "updatetime", updatetime, true);
                }

                // 3.开始下载文件
                fileNames = list;
            }

            /*
             * Start fetching files.
             */
            Handler handler;
            // auto next
            if (fileNames != null && fileNames.size() != 0) {
                // A non-null result always gives a list holding at least main.json. The no-files
                // branch therefore runs only when the response had no result and no earlier
                // response set fileNames.
                handler = new Handler();
                final FileListUpdater updater = this;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        updater.startDownload();
                    }
                }, 0);
            } else {
                handler = new Handler();
                final FileListUpdater updater = this;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        updater.downloader.onNoFilesToDownload(updater);
                    }
                }, 0);
            }
        }
    }

    /*
     * MARK SurveyDownloader
     */
    @Override
    public void onTaskReady(FileBatchDownloader task) {
        if (downloader != null) {
            downloader.onFileStarted(task);
        }
    }

    @Override
    public void onProgress(SurveyDownloader task, Number current, Number total) {
        if (downloadTask == task) {
            if (progressDialog != null) {
                // Completion as a percentage, e.g. current 3 of total 4 gives 0.75 and
                // setProgress(75). A zero total does not throw: the cast gives 0 for 0/0 and
                // Integer.MAX_VALUE for a positive current.
                double fraction = current.doubleValue() / total.doubleValue();
                progressDialog.setProgress((int) (fraction * 100));
            }
        }

        // Forwarded for every downloader, not only downloadTask.
        if (downloader != null) {
            downloader.onTaskProgress(task, current, total);
        }
    }

    @Override
    public void onTaskFailed(FileBatchDownloader task, TaskResult error) {
        if (downloader != null) {
            downloader.onFileFailed(task, error);
        }
    }

    /**
     * The names cross over: the downloader's onFileDone is relayed as onTaskStarted, and
     * onTaskFinished below is relayed as onFileDone.
     */
    @Override
    public void onFileDone(SurveyDownloader task) {
        if (downloader != null) {
            downloader.onTaskStarted(task);
        }
    }

    @Override
    public void onDownloadFailed(SurveyDownloader task, TaskResult error) {
        if (downloader != null) {
            downloader.onTaskFailed(task, error);
        }
    }

    @Override
    public void onAllDone(SurveyDownloader task) {
        if (downloader != null) {
            downloader.onTaskDone(task);
        }
    }

    @Override
    public void onTaskFinished(FileBatchDownloader task) {
        if (downloader != null) {
            downloader.onFileDone(task);
        }
    }

    /*
     * MARK Methods
     */
    public void requestUpdate() {
        // 添加文件列表
        ArrayList list = new ArrayList();
        // main.json leads the request list, followed by requestedFiles in order.
        list.add("main.json");
        if (requestedFiles != null) {
            for (int index = 0; index < requestedFiles.size(); index++) {
                list.add(requestedFiles.get(index));
            }
        }

        // files is stored in params by reference, so the icon and title added below still reach
        // the request.
        Map files = new HashMap();
        files.put("files", list);

        // Params
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("files_dictionary", files);
        params.put("surveyid", surveyId);

        // logo
        SurveyDatabase2 db = SurveyDatabase2.getInstance(session);
        Long loadFail = db.getSurveyLong(surveyId, "load_fail", true);
        // A missing load_fail counts as 0.
        int loadFail2 = loadFail != null ? loadFail.intValue() : 0;
        String json = db.getSurveyValue(surveyId, "main_json", true);
        // The cached main_json supplies the logo and title. When load_fail is nonzero, they are
        // also written back to the survey's questionnairelogo and questionnairetitle entries.
        if (json != null) {
            Type type = new TypeToken<Map<String, Object>>() {}.getType();
            Map map = new Gson().fromJson(json, type);
            if (map != null) {
                String questionnairelogo = (String) map.get("questionnairelogo");
                String questionnairetitle = (String) map.get("questionnairetitle");

                if (questionnairelogo != null) {
                    files.put("icon", questionnairelogo);
                    if (loadFail2 != 0) {
                        db.putSurveyValue(surveyId, "questionnairelogo", questionnairelogo, true);
                    }
                }

                if (questionnairetitle != null) {
                    files.put("title", questionnairetitle);
                    if (loadFail2 != 0) {
                        db.putSurveyValue(surveyId, "questionnairetitle", questionnairetitle, true);
                    }
                }
            }
        }

        // do it.
        App.taskQueue.submit(TaskType.SFSSTaskType_updatesurveyfilelist, params, this, false, context, fragment);
    }

    // 更新器
    public interface Callback {
        void onTaskDone(SurveyDownloader task); // 任务下载完成
        void onTaskFailed(SurveyDownloader task, TaskResult error); // 任务下载失败
        void onTaskStarted(SurveyDownloader task); // 任务开始下载
        void onTaskProgress(SurveyDownloader task, Number done, Number total); // 任务进度

        void onFileDone(FileBatchDownloader task); // 文件下载完成
        void onFileFailed(FileBatchDownloader task, TaskResult error); // 文件下载失败
        void onFileStarted(FileBatchDownloader task); // 文件开始下载

        void onNoFilesToDownload(FileListUpdater updater); // 无更新
        void onUpdateFailed(FileListUpdater updater, TaskResult error); // 更新失败
    }
}
