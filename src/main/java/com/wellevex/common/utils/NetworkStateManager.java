/*
 * getNetworkState classifies the active network by its transports. Registering adds a listener to
 * a shared set and, the first time an application context exists, installs one connectivity
 * broadcast receiver. On each broadcast the receiver tells every listener whether the state is
 * anything but disconnected; unregistering only drops the listener from the set.
 */
package com.wellevex.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.wellevex.common.provider.OmniCommonToolInitProvider;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reads the network state and tells the registered listeners when connectivity changes.
 */
public class NetworkStateManager {
    /**
     * Copy-on-write, so the receiver can iterate while listeners are added or removed from other
     * threads; adding the same listener twice keeps one entry.
     */
    private static final Set<OnNetworkStateChangeListener> sListeners = new CopyOnWriteArraySet<>();
    /**
     * Changed only under the class lock of the synchronized methods, so at most one receiver gets
     * registered.
     */
    private static boolean sReceiverRegistered = false;

    public static NetworkState getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NetworkState.STATE_UNKNOWN;
        }
        // With no active network the capabilities come back null, which reads as disconnected.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return NetworkState.STATE_DISCONNECTED;
        }
        // Wi-Fi is checked before cellular, so a network with both reads as WIFI; Ethernet also
        // counts as WIFI, and any other transport falls to UNKNOWN.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkState.STATE_WIFI;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkState.STATE_MOBILE;
        }
        return NetworkState.STATE_UNKNOWN;
    }

    public static synchronized void registerNetworkChangedListener(OnNetworkStateChangeListener listener) {
        sListeners.add(listener);
        Context context = OmniCommonToolInitProvider.appContext;
        // Without a context the listener is still kept; a later registration call installs the
        // receiver.
        if (sReceiverRegistered || context == null) {
            return;
        }
        sReceiverRegistered = true;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // UNKNOWN counts as connected; only DISCONNECTED sends false.
                boolean connected = getNetworkState(c) != NetworkState.STATE_DISCONNECTED;
                for (OnNetworkStateChangeListener l : sListeners) {
                    l.onNetworkStateChanged(connected);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void unregisterNetworkChangedListener(OnNetworkStateChangeListener listener) {
        sListeners.remove(listener);
    }
}
