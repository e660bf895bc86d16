/*
 * Stand-in for Meta Audience Network's BidderTokenProvider (an Android ad SDK that needs Meta's servers): a bidder
 * token for this app's process, made once.
 */
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public final class BidderTokenProvider {
    private static String token;

    private BidderTokenProvider() {
    }

    public static synchronized String getBidderToken(Context context) {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
