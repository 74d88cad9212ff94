/*
 * Receives a finished server request together with its result.
 */
package com.mitenix.asking.network;

public interface ResultCallback {
    void onResult(final ServerRequestTask task, final TaskResult res);
}
