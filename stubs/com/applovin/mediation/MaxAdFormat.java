/*
 * Stand-in for AppLovin MAX's MaxAdFormat (com.applovin:applovin-sdk: an Android ad SDK that needs its ad servers).
 */
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 50);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0);

    private final String label;
    private final int height;

    private MaxAdFormat(String label, int height) {
        this.label = label;
        this.height = height;
    }

    public String getLabel() {
        return label;
    }

    /** An adaptive banner for the given width in dp (-1: the screen's width): 15% of the width, 50 to 90 dp high. */
    public AppLovinSdkUtils.Size getAdaptiveSize(int widthDp, Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = widthDp < 0 ? Math.round(metrics.widthPixels / metrics.density) : widthDp;
        return new AppLovinSdkUtils.Size(width, Math.max(height, Math.min(90, Math.round(width * 0.15f))));
    }

    @Override
    public String toString() {
        return label;
    }
}
