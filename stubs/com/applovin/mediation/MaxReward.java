/*
 * Stand-in for AppLovin MAX's MaxReward (com.applovin:applovin-sdk: an Android ad SDK that needs its ad servers).
 */
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();

    int getAmount();
}
