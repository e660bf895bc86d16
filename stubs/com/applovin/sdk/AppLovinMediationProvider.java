/*
 * Stand-in for AppLovin MAX's AppLovinMediationProvider (com.applovin:applovin-sdk: an Android ad SDK that needs its ad servers).
 */
package com.applovin.sdk;

public final class AppLovinMediationProvider {
    public static final String MAX = "max";

    private AppLovinMediationProvider() {
    }
}
