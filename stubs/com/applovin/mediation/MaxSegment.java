/*
 * Stand-in for AppLovin MAX's MaxSegment: a segment key and its values (com.applovin:applovin-sdk: an Android ad SDK that needs its ad servers).
 */
package com.applovin.mediation;

import java.util.List;

public class MaxSegment {
    private final int key;
    private final List<Integer> values;

    public MaxSegment(int key, List<Integer> values) {
        this.key = key;
        this.values = values;
    }

    public int getKey() {
        return key;
    }

    public List<Integer> getValues() {
        return values;
    }
}
