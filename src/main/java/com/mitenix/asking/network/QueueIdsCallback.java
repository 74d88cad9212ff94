package com.mitenix.asking.network;

import android.os.Handler;

import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;

import java.util.ArrayList;
import java.util.HashMap;

import k.d_2;
import k.f_2;
import k.t;

/**
 * Fetches queue ids and either skips, consumes, or finishes the receive queue.
 */
class QueueIdsCallback implements f_2<HashMap<String, Object>> {
	QueueIdsCallback(ServerRequestTask serverRequestTask, ServerRequestTask serverRequestTask2){
		serverTask = serverRequestTask2;
	}
	final ServerRequestTask serverTask;
	@Override
	public void a(
		d_2<HashMap<String, Object>> call,
        t<HashMap<String, Object>> response) {
		TaskResult result = null;
		if(response.f())
		{
			// The response body replaces the task's result map only when it is a HashMap.
			if(response.a() instanceof HashMap){serverTask.result = response.a();}
			
			@SuppressWarnings("unchecked")
			ArrayList<Long> ids = serverTask.result!=null?(ArrayList<Long>)serverTask.result.get("queueids"):null;
			boolean notNeedToDo = false;
			boolean consumeMessageQueue = true;
			if(ids!=null){
				serverTask.extras.put("queueids", ids);
				// An empty list never counts as all read, so the queue is still initialised.
				if(ids.size()>0){
					if(SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).allMarkedRead(ids)){
						notNeedToDo = true;
						serverTask.extras.put("WJ_ALREADY_LIST_UNREAD", Long.valueOf(1));
					}
				}
			}
    		
			if(!notNeedToDo){
				// initReceiveQueue decides whether to go on through the queue; false falls through
				// to deliver a null result.
				consumeMessageQueue = serverTask.initReceiveQueue();
			}
    		if(notNeedToDo){
              	// every queued id is already marked read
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
			int code = response.b();
			if(serverTask.handleAccessTokenExpired(code)) {return;}
			
	    	String errorMessage = response.g();
	    	result = new TaskResult(code, "ServerURLErrorDomain");
	    	result.message = errorMessage;
		}
		// Null here means success without further queue work; otherwise it carries the HTTP error.
		serverTask.deliverResult(result);
    }
    // Reports a failed request as error -1000.
    @Override
    public void b(d_2<HashMap<String, Object>> call, Throwable t) {
    	TaskResult result = new TaskResult(-1000, "ServerURLErrorDomain");
    	serverTask.deliverResult(result);
    }
}
