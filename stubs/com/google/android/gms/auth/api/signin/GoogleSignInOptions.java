/*
 * Stand-in for Google sign-in's GoogleSignInOptions (play-services-auth; sign-in is a service that is not
 * rebuilt): what a sign-in asks for (an ID token for a server client id, email, profile, scopes).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, new ArrayList<>());

    final String serverClientId;
    final boolean email;
    final List<Scope> scopes;

    private GoogleSignInOptions(String serverClientId, boolean email, List<Scope> scopes) {
        this.serverClientId = serverClientId;
        this.email = email;
        this.scopes = scopes;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean email;
        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            email = options.email;
            scopes = new ArrayList<>(options.scopes);
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        /**
         * This does nothing here, unlike the library, where requestProfile adds the profile scope
         * to the request.
         */
        public Builder requestProfile() {
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, email, scopes);
        }
    }
}
