// Stand-in for the Facebook SDK's com.facebook.AccessToken (the sign-in service is not served here).
package com.facebook;

/**
 * A Facebook access token. The current token is kept statically for the process: login sets it,
 * setCurrentAccessToken(null) logs out.
 */
public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    /**
     * The token string that the backend exchanges for its own session.
     */
    public String getToken() {
        return token;
    }

    /**
     * The token of the logged-in user, or null when nobody is logged in.
     */
    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Replaces the current token; null logs out.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
