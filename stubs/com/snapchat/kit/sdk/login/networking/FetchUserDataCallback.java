/*
 * Stand-in for Snap Kit's FetchUserDataCallback (Snap Kit is served by no Maven registry; sign-in is a service that
 * is not rebuilt).
 */
package com.snapchat.kit.sdk.login.networking;

import com.snapchat.kit.sdk.login.models.UserDataResponse;

public interface FetchUserDataCallback {
    void onSuccess(UserDataResponse userDataResponse);

    void onFailure(boolean isNetworkError, int statusCode);
}
