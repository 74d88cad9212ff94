/*
 * Deferred step that starts the contact-photo download for the value held by a
 * DisplayNameCallback.
 */
package com.mitenix.asking.network;

class PhotoTagRunnable implements Runnable {
    final DisplayNameCallback callback;

    PhotoTagRunnable(DisplayNameCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.task.downloadContactPhoto(callback.value);
    }
}
