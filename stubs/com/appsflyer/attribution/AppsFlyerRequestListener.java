/*
 * Stand-in for AppsFlyer's request listener (af-android-sdk, an analytics service that can't be reached here):
 * the result of start.
 */
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int errorCode, String errorDesc);
}
