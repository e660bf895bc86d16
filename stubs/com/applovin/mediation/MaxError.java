/*
 * Stand-in for AppLovin MAX's MaxError (com.applovin:applovin-sdk: an Android ad SDK that needs its ad servers).
 */
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();

    MaxAdWaterfallInfo getWaterfall();
}
