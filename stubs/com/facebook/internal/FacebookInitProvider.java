/*
 * Stand-in for the Facebook SDK's init provider (sign-in is a service that is not rebuilt): the provider the SDK
 * adds to the app's manifest, which initializes the SDK when the app starts. Like the common module's
 * OmniCommonToolInitProvider it serves no data, so it takes that provider's empty data methods.
 */
package com.facebook.internal;

import com.facebook.FacebookSdk;
import com.wellevex.common.provider.OmniCommonToolInitProvider;

public final class FacebookInitProvider extends OmniCommonToolInitProvider {
    @Override
    public boolean onCreate() {
        FacebookSdk.sdkInitialize(getContext());
        return false;
    }
}
