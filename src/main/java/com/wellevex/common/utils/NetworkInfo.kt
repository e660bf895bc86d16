/*
 * A mutable holder for a connection flag and the previous and current NetworkState, both starting
 * at STATE_DISCONNECTED. Nothing here keeps the three fields consistent, so callers set each one.
 */
package com.wellevex.common.utils

class NetworkInfo {

    /**
     * 是否连接
     */
    var connected = false

    /**
     * 上一个网络状态
     */
    var lastNetworkState = NetworkState.STATE_DISCONNECTED


    /**
     * 当前网络状态
     */
    var currentNetworkState = NetworkState.STATE_DISCONNECTED

    override fun toString(): String {
        return "NetworkInfo(connected=$connected, lastNetworkState=$lastNetworkState, currentNetworkState=$currentNetworkState)"
    }


}
