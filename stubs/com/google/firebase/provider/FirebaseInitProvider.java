/*
 * Stand-in for Firebase's FirebaseInitProvider (firebase-common, not on Maven Central): the provider that the
 * library adds to the app's manifest; it makes the default FirebaseApp when the app starts. Like the common
 * module's OmniCommonToolInitProvider it serves no data, so it takes that provider's empty data methods.
 */
package com.google.firebase.provider;

import com.google.firebase.FirebaseApp;
import com.wellevex.common.provider.OmniCommonToolInitProvider;

public class FirebaseInitProvider extends OmniCommonToolInitProvider {

    @Override
    public boolean onCreate() {
        FirebaseApp.initializeApp(getContext());
        return false;
    }
}
