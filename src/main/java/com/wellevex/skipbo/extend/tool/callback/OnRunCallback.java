/*
 * Reports the result of a model run: the output floats, or an error code and a message. onUseTime
 * gets the run's elapsed milliseconds and does nothing unless the caller overrides it.
 */
package com.wellevex.skipbo.extend.tool.callback;

public interface OnRunCallback {
    void onSuccess(float[] result);

    void onFailed(int code, String msg);

    default void onUseTime(long timeMs) {
        OnRunCallback$_CC.$default$onUseTime(this, timeMs);
    }
}
