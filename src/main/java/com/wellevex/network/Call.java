package com.wellevex.network;

/**
 * One request that runs once, off the caller's thread (see RealCall).
 */
public interface Call {

    void enqueue(Callback responseCallback);

    /**
     * Called on the worker thread: onResponse for any answer the server gave (the code tells success), onFailure
     * when none came.
     */
    interface Callback {
        void onFailure(Exception e);

        void onResponse(Response response);
    }
}
