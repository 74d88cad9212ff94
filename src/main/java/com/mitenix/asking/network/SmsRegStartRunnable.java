/*
 * Deferred step of SMS registration that asks the task for an access token using the refresh token
 * just received.
 */
package com.mitenix.asking.network;

class SmsRegStartRunnable implements Runnable {
    final RefreshTokenCallback callback;
    final String refreshToken;

    SmsRegStartRunnable(RefreshTokenCallback callback, String refreshToken)
    {
        this.callback = callback;
        this.refreshToken = refreshToken;
    }

    @Override
    public void run()
    {
        callback.task.fetchAccessToken(refreshToken);
    }
}
