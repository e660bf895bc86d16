/*
 * Stand-in for AppLovin MAX's ads served: the loaded ad, its waterfall, errors and rewards, from the stand-in network (com.applovin:applovin-sdk: an Android ad SDK that needs its ad servers).
 */
package com.applovin.mediation.ads;

import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.sdk.AppLovinSdkUtils;
import com.wellevex.stubs.ads.StubAdNetwork;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The stand-in serves every ad through AppLovin's own exchange. */
final class StubMaxAd implements MaxAd {
    static final int NO_FILL = 204;
    static final int NOT_READY = -24;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String creativeId = UUID.randomUUID().toString();
    private final double revenue;
    private final MaxAdWaterfallInfo waterfall;

    StubMaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = StubAdNetwork.revenue(adUnitId);
        this.waterfall = waterfall(adUnitId, null);
    }

    /** Loads the unit: the ad, or null with the error handed to onError. */
    static StubMaxAd load(String adUnitId, MaxAdFormat format, java.util.function.Consumer<MaxError> onError) {
        if (StubAdNetwork.fills(adUnitId)) {
            return new StubMaxAd(adUnitId, format);
        }
        onError.accept(error(adUnitId, NO_FILL, "No Fill"));
        return null;
    }

    static MaxError error(String adUnitId, int code, String message) {
        MaxError[] self = new MaxError[1];
        MaxAdWaterfallInfo waterfall = code == NO_FILL ? waterfall(adUnitId, () -> self[0]) : null;
        self[0] = new MaxError() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public MaxAdWaterfallInfo getWaterfall() {
                return waterfall;
            }
        };
        return self[0];
    }

    private static MaxAdWaterfallInfo waterfall(String adUnitId, java.util.function.Supplier<MaxError> error) {
        MaxNetworkResponseInfo response = new MaxNetworkResponseInfo() {
            @Override
            public AdLoadState getAdLoadState() {
                return error == null ? AdLoadState.AD_LOADED : AdLoadState.FAILED_TO_LOAD;
            }

            @Override
            public MaxMediatedNetworkInfo getMediatedNetwork() {
                return NETWORK;
            }

            @Override
            public Bundle getCredentials() {
                Bundle credentials = new Bundle();
                credentials.putString("placement_id", adUnitId);
                return credentials;
            }

            @Override
            public long getLatencyMillis() {
                // Latency is always 0 here, where MAX reports how long each mediated network took
                // to answer.
                return 0;
            }

            @Override
            public MaxError getError() {
                return error == null ? null : error.get();
            }
        };
        // The waterfall always holds one response, from the single exchange network, while a MAX
        // waterfall lists each network it tried, in order.
        List<MaxNetworkResponseInfo> responses = Collections.singletonList(response);
        return new MaxAdWaterfallInfo() {
            @Override
            public String getName() {
                return "Default Waterfall";
            }

            @Override
            public String getTestName() {
                return "";
            }

            @Override
            public List<MaxNetworkResponseInfo> getNetworkResponses() {
                return responses;
            }
        };
    }

    private static final MaxMediatedNetworkInfo NETWORK = new MaxMediatedNetworkInfo() {
        @Override
        public String getName() {
            return "APPLOVIN_EXCHANGE";
        }

        @Override
        public String getAdapterClassName() {
            return "com.applovin.mediation.adapters.AppLovinMediationAdapter";
        }

        @Override
        public String getAdapterVersion() {
            // Adapter and SDK versions are empty in this stub, while MAX reports the adapter's
            // version and the network SDK's version.
            return "";
        }

        @Override
        public String getSdkVersion() {
            return "";
        }
    };

    static final MaxReward REWARD = new MaxReward() {
        @Override
        public String getLabel() {
            return "Reward";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    };

    @Override
    public MaxAdFormat getFormat() {
        return format;
    }

    @Override
    public AppLovinSdkUtils.Size getSize() {
        return format == MaxAdFormat.BANNER ? new AppLovinSdkUtils.Size(320, 50) : new AppLovinSdkUtils.Size(-1, -1);
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getNetworkName() {
        return NETWORK.getName();
    }

    @Override
    public String getCreativeId() {
        return creativeId;
    }

    @Override
    public double getRevenue() {
        return revenue;
    }

    @Override
    public String getRevenuePrecision() {
        // Precision is always "exact" here, while MAX can also report estimated, publisher-defined
        // or undefined revenue.
        return "exact";
    }

    @Override
    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }
}
