/*
 * Reports the result of loading or closing a model: the model's name on success, or the name, an
 * error code and a message on failure.
 */
package com.wellevex.skipbo.extend.tool.callback;

public interface OnModelCallback {
    void onSuccess(String modelName);

    void onFailed(String modelName, int code, String msg);
}
