/*
 * Deferred step of SMS registration that asks the task for account info using the access token
 * just obtained.
 */
package com.mitenix.asking.network;

class SmsRegRunnable implements Runnable {
    final AccessTokenCallback callback;
    final String accessToken;

    SmsRegRunnable(AccessTokenCallback callback, String accessToken)
    {
        this.callback = callback;
        this.accessToken = accessToken;
    }

    @Override
    public void run()
    {
        callback.task.getAccountInfo(accessToken);
    }
}
