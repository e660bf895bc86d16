/*
 * Stand-in for the Facebook SDK's LoginStatusCallback (sign-in is a service that is not rebuilt).
 */
package com.facebook;

public interface LoginStatusCallback {
    void onCompleted(AccessToken accessToken);

    void onFailure();

    void onError(Exception exception);
}
