/*
 * Handles a notification about replies to a survey: it reads the survey id and alert text from the
 * payload, shows an alert, and on request opens the survey for editing. The chain runs from show
 * to viewReplies, which asks the server for the survey's parent folder to choose between the
 * my-survey and shared-folder databases. startSync then runs a full SurveySync behind a progress
 * dialog, and onSurveySynced calls openSurvey, which fetches the survey status and adds a
 * SurveyDesignFragment. The end points release this object from App.taskHolder and call
 * App.pushHandler.handleNext so the next queued notification is handled.
 */
package com.mitenix.asking.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.fragment.OneSurveyFragment;
import com.mitenix.asking.fragment.ProgressDialogFragment;
import com.mitenix.asking.fragment.SurveyDesignFragment;
import com.mitenix.asking.fragment.SurveyListFragment;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;
import com.mitenix.asking.sync.FileBatchDownloader;
import com.mitenix.asking.sync.FileListUpdater;
import com.mitenix.asking.sync.SurveyDownloader;
import com.mitenix.asking.sync.SurveySync;

import java.util.HashMap;
import java.util.Map;

public class SurveyOpenHandler implements SurveySync.SyncListener {
    private Map params;
    /**
     * True when the payload carried the public id key "ansp_sid" and false for "ansf_sid"; it
     * selects the status request in openSurvey.
     */
    private boolean isPublic;
    private String alertText;
    private String surveyId;
    private Context context;
    private Fragment fragment;
    /**
     * Chosen in viewReplies from the server's share flag, and used to pick the SurveyDatabase2
     * instance and the design fragment's survey type.
     */
    private SurveyType actionType;
    /**
     * The sync currently in progress; callbacks from any other SurveySync are ignored by comparing
     * against it.
     */
    private SurveySync syncTask;
    private ProgressDialog progressDialog = null;
    private ProgressDialogFragment progressFragment = null;
    private ServerTask requestTask;
    /**
     * Set by show: true means the alert offers only OK, and false adds Cancel and View replies.
     */
    private boolean finished;

    /**
     * The file-level and list-level progress callbacks below are unused; only the four
     * survey-level callbacks at the end drive this handler.
     */
    @Override
    public void onListItemEnd(FileBatchDownloader batch, TaskResult result) {

    }

    @Override
    public void onFileTaskRemoved(FileListUpdater fileUpdater) {

    }

    @Override
    public void onFileDownloaded(FileBatchDownloader batch) {

    }

    @Override
    public void onFileProgressed(SurveyDownloader task, Number dloaded, Number total) {

    }

    @Override
    public void onFileSkipped(SurveyDownloader task) {

    }

    @Override
    public void onFileFinished(FileListUpdater fileUpdater, TaskResult result) {

    }

    @Override
    public void onFileDone(SurveyDownloader downloader) {

    }

    @Override
    public void onFileFailed(SurveyDownloader task, TaskResult result) {

    }

    @Override
    public void onListItemStart(FileBatchDownloader batch) {

    }

    @Override
    public void onListSynced(FileBatchDownloader batch) {

    }

    @Override
    public void onFileStarted(FileBatchDownloader batch) {

    }

    @Override
    public void onListFailed(FileBatchDownloader batch, TaskResult result) {

    }

    @Override
    public void onSurveyReady(SurveySync sync) {
        if (syncTask != sync) {
            return;
        }

        // Unlike onSurveySynced, this ends the chain here: the dialog closes and the next
        // notification is handled without opening the survey.
        dismissProgress();
        App.taskHolder.release(this);
        App.pushHandler.handleNext();
    }

    @Override
    public void onSurveySynced(SurveySync sync) {
        if (syncTask != sync) {
            return;
        }

        dismissProgress();
        openSurvey();
    }

    @Override
    public void onSurveyLoading(SurveySync sync) {
        if (syncTask != sync) {
            return;
        }

        // Assumes startSync created progressDialog; here it is only retitled, not created.
        progressDialog.setTitle(context.getString(R.string.uploading_syncing));
    }

    @Override
    public void onSurveyNeedsUpdate(SurveySync sync) {
        if (syncTask != sync) {
            return;
        }

        progressDialog.setTitle(context.getString(R.string.downloading_syncing));
    }

    /**
     * progressDialog and progressFragment are set and cleared together, so checking one guards
     * dismissing the other.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressFragment.dismiss();
            progressFragment = null;
            progressDialog = null;
        }
    }

    private void showProgress(String title) {
        // Only one progress dialog exists at a time; a second call keeps the existing one and its
        // title.
        if (progressDialog != null) {
            return;
        }

        if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(title);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressFragment = new ProgressDialogFragment();
            progressFragment.dialog = progressDialog;
            progressFragment.setCancelable(false);
            // Requires App.currentActivity to be a MyTabsActivity; the dialog is shown through a
            // non-cancelable fragment, so the user cannot dismiss it mid-sync.
            progressFragment.show(((MyTabsActivity)App.currentActivity).currentFragmentManager(), "prgs_dlg");
        }
    }

    public SurveyOpenHandler(Map initParams, Context initContext, Fragment initFragment) {
        params = initParams;
        String fsid = (String) params.get("ansf_sid");
        String psid = (String) params.get("ansp_sid");
        alertText = (String) params.get("title");

        context = initContext;
        fragment = initFragment;

        // The friend id takes precedence; with neither key present, surveyId stays null.
        if (fsid != null) {
            surveyId = fsid;
            isPublic = false;
        } else if (psid != null) {
            surveyId = psid;
            isPublic = true;
        }

        Object apsObj = params.get("aps");

        // An aps map overrides the title with its alert entry; an aps value of any other type is
        // ignored.
        if (apsObj != null) {
            if (apsObj instanceof Map) {
                alertText = (String) ((Map)apsObj).get("alert");
            }
        }
    }

    private void viewReplies() {
        HashMap<String, Object> params1 = new HashMap<String, Object>();
        params1.put("surveyid", surveyId);

        TaskType taskType = TaskType.SFSSTaskType_getparentfolder;

        requestTask = new ServerTask(taskType, params1, false, context, fragment) {
            @Override
            public void onSuccess(Map<String, Object> fields, Context context, Fragment fragment) {
                // The reply must carry a Boolean share flag; a missing one fails when it is
                // unboxed.
                boolean isShare = (Boolean) fields.get("share");

                if (isShare == true) {
                    actionType = SurveyType.SurveyShareFolderSurvey;
                } else {
                    actionType = SurveyType.SurveyMySurvey;
                }

                // startSync is posted to the main looper so the progress dialog and sync start on
                // the UI thread, whichever thread delivers this callback.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startSync();
                    }
                });
            }

            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                App.taskHolder.release(SurveyOpenHandler.this);
                App.pushHandler.handleNext();
            }
        };

        requestTask.execute();
    }

    private void openSurvey() {
        HashMap<String, Object> params1 = new HashMap<String, Object>();
        params1.put("surveyid", surveyId);

        TaskType taskType = isPublic == true ? TaskType.SFSSTaskType_getpublicsurveystatus : TaskType.SFSSTaskType_getfriendsurveystatus;

        requestTask = new ServerTask(taskType, params1, false, context, fragment) {
            @Override
            public void onSuccess(Map<String, Object> fields, Context context, Fragment fragment) {
                SurveyDatabase2 db = SurveyDatabase2.getInstance(actionType);

                // If the survey is not in the chosen database nothing opens, but the chain still
                // ends with release and handleNext below.
                if (db.hasSurvey(surveyId) == true) {
                    fields.put("surveyid", surveyId);
                    SurveyListFragment.cacheSurveyFields(fields, db);
                    HashMap<String, Object> editParams = new HashMap<String, Object>();
                    editParams.put("surveyid", surveyId);
                    editParams.put(OneSurveyFragment.EditType.BUNDLE_ID, OneSurveyFragment.EditType.EDIT);
                    editParams.put(SurveyType.BUNDLE_ID, actionType);
                    db.fillSurveyDetails(surveyId, editParams);
                    // A true result here means the survey needs a newer app, so only the upgrade
                    // alert is shown.
                    boolean supportable = SurveyListFragment.isSurveyOutdated(surveyId, null, db);

                    if (supportable == true) {
                        AppUtils.showAlert(SurveyOpenHandler.this.context.getResources().
                                getString(R.string.please_upgrade_to_newest_version), SurveyOpenHandler.this.context);
                    } else {
                        // When not logged in nothing is opened; otherwise the design fragment is
                        // added to the current tab container on the back stack, and the tab bar is
                        // hidden.
                        if (AppUtils.isLoggedIn() == true) {
                            androidx.fragment.app.FragmentTransaction fragmentTransaction = ((MyTabsActivity) App.currentActivity).currentFragmentManager().beginTransaction();
                            editParams.put(SurveyType.BUNDLE_ID, actionType);
                            SurveyDesignFragment designFragment = SurveyDesignFragment.newInstance(editParams, null);
                            // The context passed to the constructor must itself be the
                            // MyTabsActivity for these casts.
                            fragmentTransaction.add(((MyTabsActivity) SurveyOpenHandler.this.context).currentContainerId(), designFragment, null);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            ((TabLayout) ((MyTabsActivity) SurveyOpenHandler.this.context).findViewById(R.id.tab_layout)).setVisibility(View.GONE);
                        }
                    }
                }

                App.taskHolder.release(SurveyOpenHandler.this);
                App.pushHandler.handleNext();
            }

            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                App.taskHolder.release(SurveyOpenHandler.this);
                App.pushHandler.handleNext();
            }
        };

        requestTask.execute();
    }

    private void startSync() {
        // With a null context, neither the dialog nor the sync starts.
        if (context != null) {
            showProgress(context.getString(R.string.syncing_with_server));
            // The progress dialog is handed to SurveySync, and fullSync is set before startSync is
            // called so the sync sees it.
            syncTask = new SurveySync(this, context, fragment, this.surveyId, null, actionType, this.progressDialog);
            syncTask.fullSync = true;
            syncTask.startSync();
        }
    }


    private void showAlert(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.notice);
        builder.setCancelable(false);
        builder.setMessage(text);

        // A finished survey offers only OK; otherwise Cancel flags a new reply, and View replies
        // starts the open chain, which releases the handler itself.
        if (finished == true) {
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.taskHolder.release(SurveyOpenHandler.this);
                    App.pushHandler.handleNext();
                }
            });
        } else {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel stores the new-reply flag on the survey before moving to the next
                    // notification.
                    if (finished == false) {
                        markNewReply();
                    }

                    App.taskHolder.release(SurveyOpenHandler.this);
                    App.pushHandler.handleNext();
                }
            });
            builder.setPositiveButton(R.string.view_replies, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    viewReplies();
                }
            });
        }

        builder.show();
    }

    /**
     * Looks in the my-survey database first and, only if the survey is absent there, in the
     * shared-folder one; the assignment inside the condition makes db the database that holds the
     * survey, so the flag is written there.
     */
    private void markNewReply() {
        SurveyDatabase2 db = SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey);
        boolean updated = false;

        if (db.hasSurvey(surveyId) == true ||
                (db = SurveyDatabase2.getInstance(SurveyType.SurveyShareFolderSurvey)).hasSurvey(surveyId) == true) {
            db.putSurveyValue(surveyId, "new_reply", 1L, true);
            updated = true;
        }

        // The SURVEY_DB_MODIFIED broadcast is sent only when a flag was written and a context is
        // available.
        if (updated == true && context != null) {
            AppUtils.sendLocalBroadcast(context, "SURVEY_DB_MODIFIED");
        }
    }

    public void show(boolean isFinished) {
        finished = isFinished;
        showAlert(alertText);

        // For a finished survey the new-reply flag is set right away, as its alert has only OK,
        // which does not set it.
        if (finished == true) {
            markNewReply();
        }
    }
}
