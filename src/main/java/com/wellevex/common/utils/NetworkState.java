/*
 * Coarse connectivity classes that NetworkStateManager.getNetworkState returns.
 */
package com.wellevex.common.utils;

public enum NetworkState {
    STATE_DISCONNECTED,
    STATE_WIFI,
    STATE_MOBILE,
    STATE_UNKNOWN
}
