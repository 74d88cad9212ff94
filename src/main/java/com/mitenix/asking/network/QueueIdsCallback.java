/*
 * Handles the server's reply listing queued message ids. On success, the body becomes the task's
 * result map, and any queueids list is saved in queueState. If markAllUnread succeeds for a
 * non-empty list, confirmReceiveQueue is scheduled through QueueIdsDelayedRunnable. Otherwise
 * initReceiveQueue runs, and when it returns true, advanceQueue takes over. A result is delivered
 * here in only two cases: null when initReceiveQueue returns false, or a TaskResult for an HTTP
 * error that handleAccessTokenExpired does not claim.
 */
package com.mitenix.asking.network;

import android.os.Handler;

import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class QueueIdsCallback implements Callback<HashMap<String, Object>> {
	QueueIdsCallback(ServerRequestTask serverRequestTask, ServerRequestTask serverRequestTask2){
		serverTask = serverRequestTask2;
	}
	final ServerRequestTask serverTask;
	@Override
	public void onResponse(
		Call<HashMap<String, Object>> call,
        Response<HashMap<String, Object>> response) {
		TaskResult result = null;
		if(response.isSuccessful())
		{
			// A null or non-HashMap body leaves any earlier result map in place.
			if(response.body() instanceof HashMap){serverTask.result = response.body();}
			
			@SuppressWarnings("unchecked")
			ArrayList<Long> ids = serverTask.result!=null?(ArrayList<Long>)serverTask.result.get("queueids"):null;
			boolean notNeedToDo = false;
			boolean consumeMessageQueue = true;
			if(ids!=null){
				serverTask.queueState.put("queueids", ids);
				// An empty list is never stored as unread, so the queue is still initialised.
				if(ids.size()>0){
					if(SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).markAllUnread(ids)){
						notNeedToDo = true;
						serverTask.queueState.put("WJ_ALREADY_LIST_UNREAD", Long.valueOf(1));
					}
				}
			}
    		
			// Both the missing-list case and the failed-marking case fall through to
			// initReceiveQueue.
			if(!notNeedToDo){
				consumeMessageQueue = serverTask.initReceiveQueue();
			}
    		if(notNeedToDo){
              	// every queued id is stored as unread
    			new Handler().postDelayed(new QueueIdsDelayedRunnable(this), 0);
    			return;
    		}
    		else{
    			
    			if(consumeMessageQueue)
    			{
    				serverTask.advanceQueue();
    				return;
    			}
    		}
    		
		}
		else
		{
			int code = response.code();
			if(serverTask.handleAccessTokenExpired(code)) {return;}
			
	    	String errorMessage = response.message();
	    	result = new TaskResult(code, "ServerURLErrorDomain");
	    	result.message = errorMessage;
		}
		serverTask.deliverResult(result);
    }
    // Reports a failed request as error -1000.
    @Override
    public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
    	TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");
    	serverTask.deliverResult(result);
    }
}
