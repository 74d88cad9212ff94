/*
 * Loads the user's own surveys. loadSurveys sends the locally stored survey statuses in a
 * listmysurvey request, and onTaskResult keeps the response. queueTasks turns each listed survey
 * that has both a status and an id into a SurveySync, and deletes local copies of ids the server
 * lists under "notinserver". Tasks run one at a time from the head of pendingTasks: onSurveyReady
 * and onSurveySynced remove the head and post the next run, and an empty queue clears loading and
 * posts onLoadFinished. Every continuation goes through a Handler with zero delay, so it runs on
 * the calling thread's looper after the current call returns. Most other callbacks only forward to
 * the SurveyListListener.
 */
package com.mitenix.asking.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySurveyLoader implements TaskResultListener, SurveySync.SyncListener {

    private Context context;
    private Fragment fragment;
    /**
     * Local survey statuses, sent as "surveyids_dictionary" in the list request.
     */
    private HashMap<String, Object> surveyDictionary;
    private SurveyListListener listener;
    /**
     * Set only when a listmysurvey request returns a non-null result, and kept across later loads.
     */
    private Map serverResponse;
    /**
     * The head is the task currently syncing; it stays in the list until its completion callback
     * removes it.
     */
    private ArrayList<SurveySync> pendingTasks;
    /**
     * Queue size when the tasks were built, used as the denominator for progress.
     */
    private int totalTaskCount;
    /**
     * True from sending the list request until the load finishes; it blocks a second loadSurveys
     * call.
     */
    public boolean loading;
    private ProgressDialog progressDialog;

    public MySurveyLoader(SurveyListListener listener, Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public void onSurveyReady(SurveySync surveySync) {
        // The head is assumed to be the reporting task. Every task still waiting is switched to
        // checkOnly from this point on.
        this.pendingTasks.remove(0);
        for (int i = 0; i < this.pendingTasks.size(); i++) {
            SurveySync pendingTask = this.pendingTasks.get(i);
            pendingTask.checkOnly = true;
        }

        Handler handlerTasks = new Handler();
        // Posting the next run lets the current sync callback return before the next task starts.
        handlerTasks.postDelayed(new Runnable() {
            @Override
            public void run() {
                runNextTask();
            }
        }, 0);

        if (this.listener != null) {
            this.listener.onTaskSkipped(surveySync);
        }
    }

    @Override
    public void onSurveyLoading(SurveySync surveySync) {
        if (this.listener != null) {
            this.listener.onTaskFailed(surveySync);
        }
    }

    @Override
    public void onSurveyNeedsUpdate(SurveySync surveySync) {
        if (this.listener != null) {
            this.listener.onTaskAdded(surveySync);
        }
    }

    @Override
    public void onSurveySynced(SurveySync surveySync) {
        // Unlike onSurveyReady, this leaves checkOnly on the remaining tasks unchanged.
        this.pendingTasks.remove(0);

        Handler handlerTasks = new Handler();
        handlerTasks.postDelayed(new Runnable() {
            @Override
            public void run() {
                runNextTask();
            }
        }, 0);

        if (this.listener != null) {
            this.listener.onTaskDone(surveySync);
        }

    }

    private void queueTasks() {
        // The task list is built only once serverResponse is set; if no listmysurvey response ever
        // arrived, serverResponse is null and the list is empty.
        this.pendingTasks = (ArrayList) this.buildTaskList();
        // Fixed here so the progress stays relative to the full queue while tasks are removed.
        this.totalTaskCount = pendingTasks.size();

        Handler handlerTasks = new Handler();
        handlerTasks.postDelayed(new Runnable() {
            @Override
            public void run() {
                runNextTask();
            }
        }, 0);
    }

    private List buildTaskList() {
        List tasks = new ArrayList();

        // No list response yet: no tasks, so runNextTask ends the load.
        if (this.serverResponse == null) {
            return tasks;
        }

        List mySurveyList = (List) this.serverResponse.get("surveyids");
        if (mySurveyList != null) {
            for (int i = 0; i < mySurveyList.size(); i++) {
                Map survey = (Map) mySurveyList.get(i);

                Number status = (Number) survey.get("status");
                String surveyId = (String) survey.get("surveyid");

                // Entries missing a status or an id produce no task.
                if (status != null && surveyId != null) {
                    tasks.add(new SurveySync(this, this.context, this.fragment, surveyId, survey, SurveyType.SurveyMySurvey, null));
                }
            }

            this.processSurveyIds(mySurveyList);
        }

        // Ids the server reports under "notinserver" are removed from the local database and
        // storage.
        List notInServer = (List) this.serverResponse.get("notinserver");
        if (notInServer != null) {
            this.deleteLocalFiles(notInServer);
        }

        return tasks;
    }

    private void processSurveyIds(List surveyIds) {
    }

    private void runNextTask() {
        // An empty or unbuilt queue ends the load, including the case loadSurveys starts when
        // there are no local surveys.
        if (this.pendingTasks == null || this.pendingTasks.size() == 0) {
            this.loading = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadFinished(MySurveyLoader.this);
                }
            }, 0);

            return;
        }

        if (this.totalTaskCount > 0 && this.progressDialog != null) {
            // Progress describes the task about to start. For example, with 4 tasks and 3 still
            // pending, current is 2, giving 50%.
            int current = this.totalTaskCount - this.pendingTasks.size() + 1;
            double p = ((double) current / (double) this.totalTaskCount) * 100;
            this.progressDialog.setProgress((int) p);
        }

        SurveySync task = this.pendingTasks.get(0);
        // Only starts the head task; its SyncListener callback decides when the queue moves on.
        task.startSync();
    }

    private void deleteLocalFiles(List surveyIds) {
        SurveyDatabase2 database = SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey);

        for (int c = 0; c < surveyIds.size(); c++) {
            String surveyId = (String) surveyIds.get(c);

            // Null ids are skipped.
            if (surveyId == null || !(surveyId instanceof String)) {
                continue;
            }

            database.deleteSurvey(surveyId);

            // The survey's local directory is the designed-surveys directory plus the survey id.
            String path = StoragePaths.getDesignedDir(this.context);
            path += File.separator + surveyId;
            File file = new File(path);

            if (file.exists() && file.isDirectory()) {
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * These file and list callbacks only forward to the listener, when one is set, under different
     * method names; for example, this one goes to onName.
     */
    @Override
    public void onFileTaskRemoved(FileListUpdater fileListUpdater) {
        if (this.listener != null) {
            this.listener.onName(fileListUpdater);
        }
    }

    @Override
    public void onFileFailed(SurveyDownloader surveyDownloader, TaskResult taskResult) {
        if (this.listener != null) {
            this.listener.onGroupResult(surveyDownloader, taskResult);
        }
    }

    @Override
    public void onFileSkipped(SurveyDownloader surveyDownloader) {
        if (this.listener != null) {
            this.listener.onGroupUpdated(surveyDownloader);
        }
    }

    @Override
    public void onFileFinished(FileListUpdater fileListUpdater, TaskResult taskResult) {
        if (this.listener != null) {
            this.listener.onItemStatus(fileListUpdater, taskResult);
        }
    }

    @Override
    public void onFileDone(SurveyDownloader surveyDownloader) {
        if (this.listener != null) {
            this.listener.onGroupRemoved(surveyDownloader);
        }
    }

    @Override
    public void onListItemStart(FileBatchDownloader fileBatchDownloader) {
        if (this.listener != null) {
            this.listener.onListItemStart(fileBatchDownloader);
        }
    }

    @Override
    public void onListSynced(FileBatchDownloader fileBatchDownloader) {
        if (this.listener != null) {
            this.listener.onListItemEnd(fileBatchDownloader);
        }
    }

    @Override
    public void onListFailed(FileBatchDownloader fileBatchDownloader, TaskResult taskResult) {
        if (this.listener != null) {
            this.listener.onListFailed(fileBatchDownloader, taskResult);
        }
    }

    @Override
    public void onFileStarted(FileBatchDownloader fileBatchDownloader) {
        if (this.listener != null) {
            this.listener.onListStarted(fileBatchDownloader);
        }
    }

    @Override
    public void onListItemEnd(FileBatchDownloader fileBatchDownloader, TaskResult taskResult) {
        if (this.listener != null) {
            this.listener.onListSynced(fileBatchDownloader, taskResult);
        }
    }

    @Override
    public void onFileDownloaded(FileBatchDownloader fileBatchDownloader) {
        if (this.listener != null) {
            this.listener.onItemSaved(fileBatchDownloader);
        }
    }

    @Override
    public void onFileProgressed(SurveyDownloader surveyDownloader, Number current, Number total) {
        if (this.listener != null) {
            this.listener.onProgressChanged(surveyDownloader, current, total);
        }
    }

    @Override
    public void onTaskResult(ServerRequestTask request, TaskResult result) {
        if (result != null) {
            this.loading = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadFinished(MySurveyLoader.this);
                }
            }, 0);

            return;
        }

        if (TaskType.SFSSTaskType_listmysurvey == request.taskType) {
            // A null request.result keeps any earlier serverResponse, so tasks may be built from a
            // previous load's response.
            if (request.result != null) {
                this.serverResponse = request.result;
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queueTasks();
                }
            }, 0);
        }
    }

    public void loadSurveys() {
        // Ignored while a load is already running.
        if (this.loading) {
            return;
        }

        SurveyDatabase2 database = SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey);
        this.surveyDictionary = database.getSurveyStatuses();

        // With no locally known surveys, no request is sent; the empty queue ends the load at once.
        if (this.surveyDictionary == null || this.surveyDictionary.size() <= 0) {
            runNextTask();
            return;
        }

        // loading is set only on this path; the empty path above ends through runNextTask.
        this.loading = true;
        Map params = new HashMap();
        params.put("surveyids_dictionary", this.surveyDictionary);

        // This loader receives the response in onTaskResult.
        App.taskQueue.submit(TaskType.SFSSTaskType_listmysurvey, params, this, true, this.context, this.fragment);
    }

    public void setProgressDialog(ProgressDialog dialog) {
        // Setting the dialog also starts a load, so this call both attaches the progress display
        // and begins loading.
        this.progressDialog = dialog;
        this.loadSurveys();
    }

    /**
     * Receives the loader's progress and results. Queue events arrive via onTaskAdded, onTaskDone,
     * onTaskFailed and onTaskSkipped, and the end of a load via onLoadFinished.
     */
    public static interface SurveyListListener {
        public void onListFailed(FileBatchDownloader FileBatchDownloader, TaskResult taskResult);

        public void onName(FileListUpdater FileListUpdater);

        public void onListSynced(FileBatchDownloader FileBatchDownloader, TaskResult taskResult);

        public void onListStarted(FileBatchDownloader FileBatchDownloader);

        public void onItemSaved(FileBatchDownloader FileBatchDownloader);

        public void onListItemEnd(FileBatchDownloader FileBatchDownloader);

        public void onItemStatus(FileListUpdater fileListUpdater, TaskResult taskResult);

        public void onGroupRemoved(SurveyDownloader surveyDownloader);

        public void onListItemStart(FileBatchDownloader FileBatchDownloader);

        public void onGroupUpdated(SurveyDownloader surveyDownloader);

        public void onProgressChanged(SurveyDownloader surveyDownloader, Number current, Number total);

        public void onGroupResult(SurveyDownloader surveyDownloader, TaskResult taskResult);

        public void onLoadFinished(MySurveyLoader loader);

        public void onTaskAdded(SurveySync surveySync);

        public void onTaskDone(SurveySync surveySync);

        public void onTaskFailed(com.mitenix.asking.sync.SurveySync surveySync);

        public void onTaskSkipped(com.mitenix.asking.sync.SurveySync surveySync);
    }
}
