/*
 * Keeps a tag-to-URL table and uploads a JSON log string to the URL registered for its tag,
 * forwarding the HTTP outcome to the caller's callback with the tag and file path attached.
 */
package com.wellevex.bi.core.manager.impl;

import android.text.TextUtils;

import com.wellevex.bi.core.manager.BIUploadManager;
import com.wellevex.bi.core.utils.BIHttpUtils;
import com.wellevex.bi.core.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class BIUploadManagerImpl implements BIUploadManager {
    /**
     * Entries only accumulate: initTagUrlMap merges into existing ones and addTagUrl overwrites a
     * tag's URL; nothing removes them.
     */
    private final Map<String, String> mTagUrlMap = new HashMap<>();

    @Override
    public void initTagUrlMap(Map<String, String> tagUrlMap) {
        if (tagUrlMap != null && !tagUrlMap.isEmpty()) {
            mTagUrlMap.putAll(tagUrlMap);
        }
    }

    @Override
    public void addTagUrl(String tag, String url) {
        mTagUrlMap.put(tag, url);
    }

    @Override
    public void uploadLog(final String tag, final String logFilePath, final String jsonLogString, final OnUploadCallback callback) {
        String logUrl = mTagUrlMap.get(tag);
        // An unknown tag or an empty URL reports a failure to the callback and returns.
        if (TextUtils.isEmpty(logUrl)) {
            LogUtils.d("Upload log url is null!");
            // The code -1 marks this local failure; the callback is called without a null check,
            // so it must not be null.
            callback.onFailure(-1, "Upload log url is null!", tag, logFilePath);
            return;
        }
        BIHttpUtils.request(logUrl, jsonLogString, new BIHttpUtils.Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(tag, logFilePath);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                callback.onFailure(errorCode, errorMessage, tag, logFilePath);
            }
        });
    }
}
