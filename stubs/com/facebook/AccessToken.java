/*
 * Stand-in for the Facebook SDK's AccessToken (sign-in is a service that is not rebuilt): a token the stand-in login
 * issued for a user and a set of permissions, and the current one.
 */
package com.facebook;

import com.wellevex.stubs.signin.FacebookAccounts;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;
    private final Date dataAccessExpirationTime;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires,
                       Date dataAccessExpirationTime) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        this.expires = expires;
        this.dataAccessExpirationTime = dataAccessExpirationTime;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** Asks for a new token for the current user and permissions: given while the user still authorizes the app. */
    public static void refreshCurrentAccessTokenAsync() {
        AccessToken t = current;
        if (t != null && FacebookAccounts.authorizes(t.userId)) current = FacebookAccounts.issue(t.userId, t.permissions);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public boolean isDataAccessExpired() {
        return new Date().after(dataAccessExpirationTime);
    }

    @Override
    public String toString() {
        return "{AccessToken token:ACCESS_TOKEN_REMOVED permissions:" + permissions + "}";
    }
}
