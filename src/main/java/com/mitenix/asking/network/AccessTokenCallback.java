/*
 * Handles the reply to an access-token request for a ServerRequestTask. A successful reply stores
 * the token, encrypted, in the "MyPreferences" store, then continues according to the task's
 * errorState and taskType. A task retrying after an expired access token gets the new token in its
 * params and has its request sent again. An SMS-registration task goes on to fetch account info,
 * and any other task ends with a null result. Transport failures, non-map bodies and non-2xx
 * replies end the task with an error TaskResult.
 */
package com.mitenix.asking.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;

import com.mitenix.asking.R;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class AccessTokenCallback implements Callback<HashMap<String, Object>> {

    AccessTokenCallback(ServerRequestTask owner, ServerRequestTask task)
    {
        this.task = task;
    }

    @Override
    public void onFailure(Call<HashMap<String, Object>> call, Throwable t)
    {
        // No HTTP status exists here, so the fixed code -1000 is reported.
        TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");

        task.deliverResult(result);
    }

    @Override
    public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response)
    {
        if (response.isSuccessful())
        {
            if (response.body() instanceof HashMap)
            {
                Context context = task.context;
                String MyPreferences = "MyPreferences";
                SharedPreferences prefs = context.getSharedPreferences(MyPreferences, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                String accesstoken = (String)response.body().get("accesstoken");

                String enc = AesCipher.encrypt(accesstoken);
                // A null from encrypt skips the write, but the plain token is still used below.
                if (enc != null)
                {
                    editor.putString("accesstokendata", enc);
                    editor.commit();
                }

                boolean readQueue = false;

                // This check comes before the SMS-registration case, so a retry wins when both
                // hold.
                if (ServerErrorState.SFSServerTempErrorState_accesstokenexpired == task.errorState)
                {
                    task.params.put("accesstoken", accesstoken);
                }
                else if (TaskType.SFSSTaskType_smsreg == task.taskType)
                {
                    readQueue = true;
                }

                if (readQueue)
                {
                    // Posting with zero delay runs the next step on the current thread's looper
                    // after this callback returns, rather than nested inside it.
                    Handler handler = new Handler();
                    handler.postDelayed(new SmsRegRunnable(this, accesstoken), 0);
                }
                else
                {
                    if (ServerErrorState.SFSServerTempErrorState_accesstokenexpired == task.errorState)
                    {
                        Handler handler = new Handler();
                        handler.postDelayed(new AccessTokenExpiredRunnable(this), 0);
                    }
                    else
                    {
                        task.deliverResult(null);
                    }
                }
            }
            else
            {
                TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");

                task.deliverResult(result);
            }
        }
        else
        {
            int httpcode = response.code();

            // This runs for every non-2xx code before the result is built, whatever the checks
            // that follow decide.
            task.handleRefreshTokenExpired(httpcode);
            boolean appIdExpired = task.isAppIdExpired(httpcode);
            boolean wrongTimenonce = task.isWrongTimeNonce(httpcode);

            String message = response.message();

            TaskResult result = new TaskResult(httpcode, "ServerURLErrorDomain");
            result.message = message;

            // If both checks hold, the app-id message wins; either one replaces the server's
            // reason phrase.
            if (appIdExpired)
            {
                Resources resources = task.context.getResources();
                result.message = resources.getString(R.string.please_update_the_latest_version_of_Asking);
            }
            else if (wrongTimenonce)
            {
                Resources resources = task.context.getResources();
                result.message = resources.getString(R.string.please_adjust_time_on_your_device);
            }

            task.deliverResult(result);
        }
    }

    final ServerRequestTask task;
}
