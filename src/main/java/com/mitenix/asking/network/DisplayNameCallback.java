/*
 * Handles the reply that carries a user's display name, photo tag and person info. It saves these
 * into the "MyPreferences" store, then either starts a contact-photo download or finishes the
 * task. The download is chosen only when the reply's tag differs from the stored one. In that case
 * the task is not finished here, and the new tag is left in the task's queueState for the download
 * step. Non-2xx codes first get a chance to be handled as an expired access token, which ends this
 * callback without a result.
 */
package com.mitenix.asking.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mitenix.asking.AppUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DisplayNameCallback implements Callback<HashMap<String, Object>> {

    DisplayNameCallback(ServerRequestTask owner, ServerRequestTask task, String value)
    {
        this.task = task;
        this.value = value;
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
            if (response.body() instanceof HashMap)
            {
                Context context = task.context;
                String MyPreferences = "MyPreferences";
                SharedPreferences prefs = context.getSharedPreferences(MyPreferences, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                HashMap<String, Object> body = response.body();
                String displayName = (String)body.get("displayname");
                String photoTag = (String)body.get("phototag");
                Object personObj = body.get("personinfo");

                if (displayName != null)
                {
                    editor.putString("displayname", displayName);
                    editor.commit();
                }

                // personinfo is saved only when it arrives as a map; any other shape is ignored.
                if (personObj != null && personObj instanceof Map)
                {
                    Map<String, Object> person = (Map<String, Object>)personObj;

                    AppUtils.savePersonInfo(person, prefs);;
                }

                boolean downloadPhoto = false;

                if (photoTag != null)
                {
                    String OldTag = prefs.getString("phototag", null);
                    // A missing stored tag counts as changed: with nothing stored, tag "a"
                    // triggers a download, while stored "a" and reply "a" do not.
                    if (OldTag == null || !OldTag.equals(photoTag))
                    {
                        downloadPhoto = true;
                    }

                    if (downloadPhoto)
                    {
                        // The new tag goes into queueState rather than preferences, so this
                        // callback leaves the stored tag unchanged.
                        task.queueState.put("phototag", photoTag);

                        Handler handler = new Handler();
                        handler.postDelayed(new PhotoTagRunnable(this), 0);
                    }
                }

                //process continue
                if (!downloadPhoto)
                {
                    // The mere presence of this option, whatever its value, triggers start-up
                    // navigation before the result is delivered.
                    if (task.params.get("optioncheckdisplaynameregistered") != null)
                    {
                        AppUtils.navigateOnStart(task.context, task.fragment);
                    }

                    task.deliverResult(null);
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

            // A true return means the task took over recovery, so no error result is delivered
            // here.
            if (task.handleAccessTokenExpired(httpcode))
            {
                return;
            }

            String message = response.message();

            TaskResult result = new TaskResult(httpcode, "ServerURLErrorDomain");
            result.message = message;

            task.deliverResult(result);
        }
    }

    final ServerRequestTask task;
    final String value;
}
