/*
 * Sends a userwebapplogin request carrying the given id under "alid" and shows an alert with a
 * success or failure message. login builds the body and creates a ServerTask whose onSuccess and
 * onError show the alert using the context passed back to them. It then executes the task. The
 * response content is not read.
 */
package com.mitenix.asking.weblogin;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.util.HashMap;
import java.util.Map;

public class WebLoginHelper {

    private String loginId;
    private Context context;
    private Fragment fragment;
    private ServerTask request;

    public WebLoginHelper(String alid, Context context, Fragment fragment) {
        this.loginId = alid;
        this.context = context;
        this.fragment = fragment;
    }

    public void login() {
        Map requestBody = new HashMap();
        requestBody.put("alid", this.loginId);

        // The alert uses the context passed back to onSuccess or onError.
        this.request = new ServerTask(TaskType.SFSSTaskType_userwebapplogin, requestBody, false, this.context, this.fragment) {

            @Override
            public void onSuccess(Map<String, Object> response, Context context, Fragment fragment) {
                AppUtils.showAlert(context.getResources().getString(R.string.enabled_web_login_success), context);
            }

            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                AppUtils.showAlert(context.getResources().getString(R.string.error_web_login_failure), context);
            }
        };

        // The task is kept in a field, and each login call replaces it with a new request.
        this.request.execute();
    }
}
