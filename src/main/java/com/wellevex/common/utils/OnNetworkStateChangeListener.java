/*
 * Gets true unless the state is DISCONNECTED.
 */
package com.wellevex.common.utils;

public interface OnNetworkStateChangeListener {
    void onNetworkStateChanged(boolean isConnected);
}
