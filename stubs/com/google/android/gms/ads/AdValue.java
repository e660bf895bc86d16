/*
 * Stand-in for Google Mobile Ads' AdValue: what one impression paid (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads;

public final class AdValue {
    public static final int PRECISION_TYPE_ESTIMATED = 1;

    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    /** What one impression of the unit pays, as the stand-in ad network prices it. */
    static AdValue forImpression(String adUnitId) {
        long micros = Math.round(com.wellevex.stubs.ads.StubAdNetwork.revenue(adUnitId) * 1_000_000);
        return new AdValue(PRECISION_TYPE_ESTIMATED, "USD", micros);
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
