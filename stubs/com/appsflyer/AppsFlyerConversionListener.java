/*
 * Stand-in for AppsFlyer's conversion listener (com.appsflyer:af-android-sdk, an analytics service that can't be
 * reached here): the callbacks the app implements.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
