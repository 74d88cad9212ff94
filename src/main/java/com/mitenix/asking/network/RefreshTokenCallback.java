/*
 * Handles the reply to a refresh-token request. A successful reply writes the encrypted refresh
 * token, a new-registration flag, the app data directory and an encrypted app id into the
 * "MyPreferences" store. For an SMS-registration task it then chains into fetching an access token
 * with the new refresh token and returns without delivering a result, so the task stays open. Any
 * other task is finished with a null result. Failures report -1000 or the HTTP code, with
 * localized messages for app-id-expired and wrong time/nonce codes.
 */
package com.mitenix.asking.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;

import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RefreshTokenCallback implements Callback<HashMap<String, Object>> {

    RefreshTokenCallback(ServerRequestTask owner, ServerRequestTask task)
    {
        this.task = task;
    }

    @Override
    public void onFailure(Call<HashMap<String, Object>> call, Throwable t)
    {
        TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");

        task.deliverResult(result);
    }

    @Override
    public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response)
    {
        if (response.isSuccessful())
        {
            // This stays null for a well-formed body, which ServerTask treats as success.
            TaskResult result = null;
            if (response.body() instanceof HashMap)
            {
                Context context = task.context;
                String MyPreferences = "MyPreferences";
                SharedPreferences prefs = context.getSharedPreferences(MyPreferences, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                HashMap<String, Object> respMap = response.body();
                String refreshToken = (String) respMap.get("refreshtoken");

                String enc = AesCipher.encrypt(refreshToken);
                if (enc != null)
                {
                    editor.putString("refreshtokendata", enc);
                    editor.commit();
                }

                // newreg may arrive as a number or a string, and only numeric 1 or the string "1"
                // is recorded; for example, 1.0 becomes 1 while "true" becomes 0. A value of 0
                // leaves any earlier stored "1" in place.
                Object newreg = respMap.get("newreg");
                if (newreg != null)
                {
                    int newregValue = 0;

                    if (newreg instanceof Number)
                    {
                        newregValue = ((Number)newreg).intValue();
                    }
                    else if (newreg instanceof String)
                    {
                        newregValue = "1".equals((String)newreg) ? 1 : 0;
                    }

                    if (1 == newregValue)
                    {
                        editor.putString("newreg", "1");
                        editor.commit();
                    }
                }

                // The directory is stored under mid only when the lookup returns non-null.
                String mid = AppUtils.getAppDataDir(task.context);
                if (mid != null)
                {
                    editor.putString("mid", mid);
                    editor.commit();
                }

                String appiddata = AesCipher.encrypt("YOUR_APP_ID");
                if (appiddata != null)
                {
                    editor.putString("appiddata", appiddata);
                    editor.commit();
                }

                // The early return skips deliverResult, so the task stays open while the
                // access-token fetch runs.
                if (TaskType.SFSSTaskType_smsreg == task.taskType)
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new SmsRegStartRunnable(this, refreshToken), 0);
                    return;
                }
            }
            else
            {
                result = new TaskResult(-1000, "ServerURLErrorDomain");
            }

            //process continue
            task.deliverResult(result);
        }
        else
        {
            int httpcode = response.code();

            // The two checks are independent; if both hold, the app-id message wins below.
            boolean appIdExpired = task.isAppIdExpired(httpcode);
            boolean wrongTimeNonce = task.isWrongTimeNonce(httpcode);

            String message = response.message();

            TaskResult result = new TaskResult(httpcode, "ServerURLErrorDomain");
            result.message = message;

            if (appIdExpired)
            {
                Resources resources = task.context.getResources();
                result.message = resources.getString(R.string.please_update_the_latest_version_of_Asking);
            }
            else if (wrongTimeNonce)
            {
                Resources resources = task.context.getResources();
                result.message = resources.getString(R.string.please_adjust_time_on_your_device);
            }

            task.deliverResult(result);
        }
    }

    final ServerRequestTask task;
}
