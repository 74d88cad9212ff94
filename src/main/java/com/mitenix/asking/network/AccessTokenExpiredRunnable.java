/*
 * Deferred step that sends the owning task's request again once a fresh access token is stored.
 */
package com.mitenix.asking.network;

class AccessTokenExpiredRunnable implements Runnable {
    final AccessTokenCallback callback;

    AccessTokenExpiredRunnable(AccessTokenCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.task.dispatchRequest();
    }
}
