/*
 * Wraps HttpUtils.postRequest with a JSON content-type header and narrows its callback. Success
 * drops the response body, and failure passes the code and message on unchanged.
 */
package com.wellevex.bi.core.utils;

import com.wellevex.network.HttpUtils;

import java.util.Collections;

/**
 * Posts a batch of BI logs (a JSON array) to an upload URL.
 */
public class BIHttpUtils {

    public interface Callback {
        void onSuccess();

        void onFailed(int errorCode, String errorMessage);
    }

    public static void request(String url, String jsonBody, final Callback callback) {
        HttpUtils.postRequest(url, Collections.singletonMap("Content-Type", "application/json; charset=utf-8"),
                jsonBody, false, new HttpUtils.Callback() {
                    @Override
                    public void onSuccess(String content) {
                        // The response body is ignored; any success reported by HttpUtils counts
                        // as delivered.
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        callback.onFailed(code, msg);
                    }
                });
    }
}
