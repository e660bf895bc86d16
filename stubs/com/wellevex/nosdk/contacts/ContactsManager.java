/*
 * Stand-in for the nosdk's optional contacts module (com.wellevex.nosdk.contacts, a separate library of the SDK that
 * is not here): it is configured with the player's login and with the phone info the SDK server sends, and keeps
 * them (the module itself would work with the player's contacts). Only what ContactsReporter calls.
 */
package com.wellevex.nosdk.contacts;

import android.content.Context;
import android.os.Bundle;

public final class ContactsManager {
    public static final String GAME_ID = "game_id";
    public static final String GAME_KEY = "game_key";
    public static final String TOKEN = "token";
    public static final String ACCOUNT_ID = "account_id";
    public static final String SID = "sid";
    public static final String SDK_VERSION = "sdk_version";
    public static final String APPSFLYER_ID = "appsflyer_id";
    public static final String PHONE_INFO = "phone_info";

    private static Bundle loginInfo = new Bundle();
    private static Bundle phoneInfo = new Bundle();

    private ContactsManager() {
    }

    public static synchronized void configLoginInfo(Context context, Bundle info) {
        loginInfo = new Bundle(info);
    }

    public static synchronized void configPhoneInfo(Context context, Bundle info) {
        phoneInfo = new Bundle(info);
    }

    public static synchronized void clearPhoneInfo(Context context) {
        phoneInfo = new Bundle();
    }
}
