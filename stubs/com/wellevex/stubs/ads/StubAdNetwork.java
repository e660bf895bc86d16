/*
 * Stand-in for the ad networks behind the ad SDK stand-ins (Google Mobile Ads, AppLovin MAX): no ad server can be
 * had, so this decides whether an ad unit fills and what one impression pays, and holds the full-screen ads on
 * screen so that the user's click or close reaches them. Nothing is drawn.
 */
package com.wellevex.stubs.ads;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StubAdNetwork {

    /** What one impression pays when no price is set for the unit: 0.001 USD. */
    public static final double DEFAULT_REVENUE = 0.001;

    private static final Set<String> noFill = ConcurrentHashMap.newKeySet();
    private static final Map<String, Double> revenue = new ConcurrentHashMap<>();
    private static final Deque<OnScreen> onScreen = new ArrayDeque<>();

    /** A full-screen ad on screen: what the user can do with it. */
    public interface OnScreen {
        void click();

        void close();
    }

    private StubAdNetwork() {
    }

    /** Whether requests for this unit get an ad (all units fill until told otherwise). */
    public static void setFill(String unitId, boolean fills) {
        if (fills) {
            noFill.remove(unitId);
        } else {
            noFill.add(unitId);
        }
    }

    /** What one impression of this unit pays, in USD. */
    public static void setRevenue(String unitId, double usd) {
        revenue.put(unitId, usd);
    }

    public static boolean fills(String unitId) {
        return unitId != null && !unitId.isEmpty() && !noFill.contains(unitId);
    }

    public static double revenue(String unitId) {
        Double usd = unitId == null ? null : revenue.get(unitId);
        return usd == null ? DEFAULT_REVENUE : usd;
    }

    /** The full-screen ad on top, or null when none is shown. */
    public static synchronized OnScreen onScreen() {
        return onScreen.peekLast();
    }

    public static synchronized void shown(OnScreen ad) {
        onScreen.addLast(ad);
    }

    public static synchronized void closed(OnScreen ad) {
        onScreen.remove(ad);
    }

    /** Back to the first state: all units fill at the default price, nothing on screen. */
    public static synchronized void reset() {
        noFill.clear();
        revenue.clear();
        onScreen.clear();
    }
}
