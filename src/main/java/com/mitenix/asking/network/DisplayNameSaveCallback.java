/*
 * Handles the server's reply to a display-name save. On success it stores the name under
 * displayname in the MyPreferences shared preferences. It then either finishes with a null result
 * or, when a temporary contact photo exists at the path in the task's params, schedules the
 * account photo upload through DisplayNameSaveDelayedRunnable. An HTTP error becomes a TaskResult
 * carrying the status code and message, unless handleAccessTokenExpired returns true for that
 * code.
 */
package com.mitenix.asking.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DisplayNameSaveCallback implements Callback<HashMap<String, Object>> {
	DisplayNameSaveCallback(ServerRequestTask serverRequestTask, String name, ServerRequestTask serverRequestTask2){
		displayName = name;
		serverTask = serverRequestTask2;
	}
	
	final String displayName;
	final ServerRequestTask serverTask;
	
	@Override
	public void onResponse(
		Call<HashMap<String, Object>> call,
        Response<HashMap<String, Object>> response) {
		if(response.isSuccessful()){

			// A null name skips the preference write, but the photo step below still runs.
			if(this.displayName!=null){
	    		SharedPreferences settings = serverTask.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = settings.edit();
	    		editor.putString("displayname", displayName);
	    		// commit writes synchronously, so the stored name is in place before the photo
	    		// upload is scheduled.
	    		editor.commit();
	    	}
			
			String tempPath = (String) serverTask.params.get("mycontactphototempfullpath");
			if(tempPath==null || !new File(tempPath).exists()){
          		serverTask.deliverResult(null);
    		}
    		else{
            	new Handler().postDelayed(new DisplayNameSaveDelayedRunnable(this), 0);
    		}
			
		}
		else
		{
			int code = response.code();
			if(serverTask.handleAccessTokenExpired(code)) {return;}
			
	    	String errorMessage = response.message();
	    	TaskResult result = new TaskResult(code, "ServerURLErrorDomain");
	    	result.message = errorMessage;
	    	serverTask.deliverResult(result);
		}
    }
    // Reports a failed request as error -1000.
    @Override
    public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
    	TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");
    	serverTask.deliverResult(result);
    }
}
