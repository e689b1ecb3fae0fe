// Stand-in for the Facebook SDK's com.facebook.login.LoginResult (the sign-in service is not served here).
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * The outcome of a successful login: the new current token.
 */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
