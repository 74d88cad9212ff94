/*
 * Runs server request tasks one at a time, in submission order. submit wraps a task type and its
 * arguments in a ServerRequestTask and enqueues it on the main thread. The head of the list is the
 * running task, and it starts as soon as the queue goes from idle to busy. When a task reports
 * back through onResult, its helper is told, an error alert may be shown, and finishCurrent
 * removes the head and starts the next task. Queue changes are posted to the main looper so they
 * run one after another.
 */
package com.mitenix.asking.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

public class TaskQueue implements ResultCallback {

    /**
     * Holds the pending tasks; index 0 is the task being run.
     */
    ArrayList<ServerRequestTask> queue;
    /**
     * Null means idle; enqueue checks it to decide whether to start the new task at once.
     */
    ServerRequestTask current = null;

    private void enqueue(final ServerRequestTask apiRequest) {
        queue.add(apiRequest);
        if (null == current) {
            current = apiRequest;
            this.startCurrent();
        }
    }

    /**
     * Moves the finish step onto the main thread, where enqueue also runs.
     */
    private void dispatchResult(final TaskResult res) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishCurrent(res);
            }
        });
    }

    private void finishCurrent(final TaskResult res) {
        // Drops the finished head. The size checks keep an already cleared queue from failing and
        // leave current null.
        if (queue.size() > 0) queue.remove(0);
        if (queue.size() > 0) {
            current = queue.get(0);
            this.startCurrent();
        } else {
            current = null;
        }
    }

    private void clearQueue() {
        queue.clear();
    }

    static private String cachedSignatureHash;
    /**
     * Hashes the first signing certificate of the running app with SHA-1 and returns the digest as
     * NO_WRAP Base64. The value is cached for the life of the process. On failure it returns ""
     * and caches nothing, so the next call tries again. App.currentActivity must be set.
     */
    public static String getSignatureHash() {
        if (null != cachedSignatureHash) return cachedSignatureHash;
        try {
            PackageInfo info = App.currentActivity.getPackageManager().getPackageInfo(App.currentActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sig = info.signatures.length > 0 ? info.signatures[0] : null;
            if (null != sig) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                cachedSignatureHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        }catch (NoSuchAlgorithmException|PackageManager.NameNotFoundException e) {
        }
        return (null != cachedSignatureHash) ? cachedSignatureHash : "";
    }


    public TaskQueue() {
        queue = new ArrayList<ServerRequestTask>();
    }

    /**
     * Shows a one-button alert with the result message, and the OK button only closes it. The
     * context must be able to host a dialog.
     */
    private void showError(final TaskResult result, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(App.context.getResources().getString(R.string.error));
        builder.setMessage(result.message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Each ServerRequestTask calls this as its listener when it finishes. A null result skips the
     * alert logic entirely.
     */
    public void onResult(final ServerRequestTask request,final TaskResult result) {
        // A refresh-token failure drops every pending task. The clear is posted to the main thread
        // before the finish step posted below, so the queue ends up empty and current ends up
        // null.
        if (null != request && ServerErrorState.SFSServerTempErrorState_refreshtokenexpired == request.errorState) {
            // Remove any pending requests!
            if (queue.size() > 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        clearQueue();
                    }
                });
            }
        }
        // Inform the listener of the result.
        if (null != request) {
            // The helper sees every result, including results that also raise an alert.
            TaskResultListener helper = request.helper;
            if (null != helper && (helper instanceof TaskResultListener)) {
                ((TaskResultListener) helper).onTaskResult(request, result);
            }
        }
        if (null != result) {
            // These pairs get no alert and are left to the helper: code 402 for the five listed
            // task types and 409 for the share-folder lock task.
            if ((402 == result.code && TaskType.SFSSTaskType_issuesurveypublic == request.taskType) ||
                    (402 == result.code && TaskType.SFSSTaskType_issuesurveyforfriend == request.taskType) ||
                    (402 == result.code && TaskType.SFSSTaskType_getfriendsurveyresult2 == request.taskType) ||
                    (402 == result.code && TaskType.SFSSTaskType_redeemitem == request.taskType) ||
                    (409 == result.code && TaskType.SFSSTaskType_getsharefoldersurveylock == request.taskType) ||
                    (402 == result.code && TaskType.SFSSTaskType_neweditsurvey == request.taskType)) {
                // no alert for these codes
            } else if (request != null && request.busy) {
                // no alert for this request
            } else {
                // Reached only for results not excluded above and for tasks submitted with
                // busyHandling false.
                this.showError(result, request.context);
            }
        } else if (TaskType.SFSSTaskType_listunrecv == request.taskType) {
            // Tell the system queue manager to start processing.
            Intent intent = new Intent("SYSQUEUEMGR_BEGIN_PROCESS");
            // The intent is sent through LocalBroadcastManager, so only receivers registered
            // inside this app process get it.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.currentActivity).sendBroadcast(intent);
        }
        // Move on to the next one.

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The no-argument Handler uses the calling thread's looper. The zero delay lets
                // the helper and alert code above return before the queue advances, and
                // dispatchResult then moves the finish step to the main thread.
                dispatchResult(result);
            }
        }, 0);
    }

    /**
     * Starts whichever task current holds, so current must be set first, as enqueue and
     * finishCurrent do. It always returns true.
     */
    public boolean startCurrent() {
        ServerRequestTask request = current;
        request.dispatchRequest();
        return true;
    }

    public void submit(final TaskType type, final Map<String, Object> args, final TaskResultListener helper, final boolean busyHandling,final Context context, final Fragment fragment ) {
        // A type whose ordinal is above SFSSTaskType_Devide is dropped with no task and no
        // callback, so the order of the enum decides which types can be queued.
        if (type.ordinal() <= TaskType.SFSSTaskType_Devide.ordinal()) {
            final ServerRequestTask request = new ServerRequestTask(type, args, context, fragment);
            // When busy is true, onResult later suppresses the error alert for this task.
            request.busy = busyHandling;
            // Routes the task's completion back to onResult in this queue.
            request.listener = this;
            request.helper = helper;
            // run on ui thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    enqueue(request);
                }
            });
        }
    }

}
