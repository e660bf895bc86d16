/*
 * Contract for uploading log data to a URL chosen by tag, with each result reported by tag and
 * file path through a callback.
 */
package com.wellevex.bi.core.manager;

import java.util.Map;

public interface BIUploadManager {
    void initTagUrlMap(Map<String, String> tagUrlMap);

    void addTagUrl(String tag, String url);

    void uploadLog(String tag, String logFilePath, String jsonLogString, OnUploadCallback callback);

    interface OnUploadCallback {
        void onSuccess(String tag, String logFilePath);

        void onFailure(int errorCode, String errorMessage, String tag, String logFilePath);
    }
}
