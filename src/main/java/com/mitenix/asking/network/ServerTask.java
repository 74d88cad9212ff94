/*
 * Base for a server call. execute submits the task type, the params and this object as listener to
 * the app-wide queue. onTaskResult then routes a null result to onSuccess with the task's result
 * map, and a non-null one to onError.
 */
package com.mitenix.asking.network;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;

import java.util.Map;

public class ServerTask implements TaskResultListener {
    private Context context;
    private Fragment fragment;
    private Map<String, Object> params;
    private TaskType taskType;
    private boolean showLoading;

    public ServerTask(TaskType taskType, Map<String, Object> params, boolean showLoading, Context context, Fragment fragment)
    {
        this.taskType = taskType;
        this.params = params;
        this.showLoading = showLoading;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult result)
    {
        if (result != null)
        {
            onError(result, context, fragment);
        }
        else
        {
            onSuccess(task.result, context, fragment);
        }
    }

    public void execute()
    {
        App.taskQueue.submit(taskType, params, this, showLoading, context, fragment);
    }

    // Subclasses override this
    public void onSuccess(Map<String,Object> result, Context context, Fragment fragment)
    {
        // throw null raises a NullPointerException, so any subclass that receives results must
        // override both handlers.
        throw null;
    }

    // Subclasses override this
    public void onError(TaskResult error, Context context, Fragment fragment)
    {
        throw null;
    }
}
