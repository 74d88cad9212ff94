/*
 * Acquires and releases a server-side lock on a shared-folder survey through App.taskQueue,
 * reporting both outcomes to a LockListener. After a successful acquire it reads the lock's
 * expiretime and schedules releaseLock on the constructor's Handler, five minutes before expiry. A
 * successful release cancels that scheduled run. The listener receives a copy of the server
 * response with surveyid added. surveyId has to be set first, or acquireLock and releaseLock do
 * nothing.
 */
package com.mitenix.asking.sync;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ShareFolderLock implements TaskResultListener, Serializable {
    public Context context;
    public Fragment fragment;
    public String surveyId;
    public LockListener callback;
    public Number expireTime;
    private Handler handler;
    /**
     * Runs releaseLock despite its name; it is a single instance, so removeCallbacks can cancel
     * every pending post of it.
     */
    private final Runnable renewTask = new Runnable() {
        public void run() {
            releaseLock();
        }
    };

    public ShareFolderLock(LockListener callback, Context context, Fragment fragment) {
        this.callback = callback;
        this.context = context;
        this.fragment = fragment;
        // Binds to the Looper of the constructing thread, which is where the scheduled release
        // will run.
        this.handler = new Handler();
    }

    /*
     * MARK ServerRequestTaskListener
     */
    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult error) {
        // result stays null when the response has none.
        Map<String, Object> result = null;
        if (task.result != null) {
            result = new HashMap<String, Object>(task.result);
            result.put("surveyid", surveyId);
        }

        if (TaskType.SFSSTaskType_getsharefoldersurveylock == task.taskType) {
            if (error != null) {
                if (callback != null) {
                    callback.onAcquired(this, result, error);
                }
                return;
            }

            String strTime = (String) task.result.get("expiretime");
            if (strTime != null) {
                try {
                    // A time that fails to parse is ignored: no release is scheduled, but the
                    // acquire is still reported as successful.
                    expireTime = AppUtils.parseDate(strTime).getTime();
                    long now = System.currentTimeMillis();
                    // release five minutes before the lock expires
                    long next = expireTime.longValue() - 300000L - now;
                    // For example, an expiry 30 minutes away gives a delay of 1,500,000 ms. A lock
                    // expiring within five minutes gives a negative delay, which Handler treats as
                    // zero.
                    handler.postDelayed(renewTask, next);
                } catch (Exception e) {

                }
            }

            if (callback != null) {
                callback.onAcquired(this, result, null);
            }
        } else if (TaskType.SFSSTaskType_relsharefoldersurveylock == task.taskType) {
            if (error != null) {
                if (callback != null) {
                    callback.onReleased(this, error);
                }
                return;
            }

            // Each successful acquire posts another run, and removeCallbacks drops all pending
            // ones.
            if (null != handler) {
                handler.removeCallbacks(renewTask);
            }

            if (callback != null) {
                callback.onReleased(this, null);
            }
        }
    }

    /*
     * MARK Public
     */
    public void acquireLock() {
        if (surveyId == null) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("surveyid", surveyId);
        App.taskQueue.submit(TaskType.SFSSTaskType_getsharefoldersurveylock, params, this, false, context, fragment);
    }

    public final void releaseLock() {
        if (surveyId == null) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("surveyid", surveyId);
        App.taskQueue.submit(TaskType.SFSSTaskType_relsharefoldersurveylock, params, this, false, context, fragment);
    }

    /*
     * Interface for callback
     */
    public interface LockListener {
        void onAcquired(ShareFolderLock task, Map data, TaskResult error);
        void onReleased(ShareFolderLock task, TaskResult error);
    }
}
