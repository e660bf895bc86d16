/*
 * Stand-in for Snap Kit's SnapKitActivity (Snap Kit is served by no Maven registry; sign-in is a service that is not
 * rebuilt): the authorization screen's return into the app. When it opens, the Snapchat user on the device
 * (SnapchatAccounts.device) has authorized the app and gets a token; with none, the login fails.
 */
package com.snapchat.kit.sdk;

import android.app.Activity;
import android.os.Bundle;

public class SnapKitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SnapLogin.authorizationReturned();
        finish();
    }
}
