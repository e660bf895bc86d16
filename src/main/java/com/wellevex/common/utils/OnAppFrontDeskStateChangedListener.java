package com.wellevex.common.utils;

/**
 * Told when the app comes to the foreground (true) or leaves it (false).
 */
public interface OnAppFrontDeskStateChangedListener {
    void onAppFrontDeskStateChanged(boolean isFrontDesk);
}
