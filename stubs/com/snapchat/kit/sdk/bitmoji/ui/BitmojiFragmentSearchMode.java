/*
 * Stand-in for Snap Kit's BitmojiFragmentSearchMode (Bitmoji is a sign-in bound service that is not rebuilt).
 */
package com.snapchat.kit.sdk.bitmoji.ui;

public enum BitmojiFragmentSearchMode {
    SEARCH_RESULT_ONLY,
    SEARCH_RESULT_WITH_TAGS
}
