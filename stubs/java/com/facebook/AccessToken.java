// Stand-in for the Facebook SDK's AccessToken (Facebook sign-in is not rebuilt; see LoginManager).
package com.facebook;

import java.util.Date;

/**
 * The token of the signed-in Facebook account. LoginManager sets the current one on login and
 * clears it on logout.
 */
public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Only keeps the token in memory, while the SDK's setter also persists it and broadcasts
        // the change.
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }
}
