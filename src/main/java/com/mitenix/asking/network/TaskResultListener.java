/*
 * Receives a finished task; ServerTask treats a null result as success and a non-null one as an
 * error.
 */
package com.mitenix.asking.network;

public interface TaskResultListener
{
    void onTaskResult(ServerRequestTask task, TaskResult result);
}
