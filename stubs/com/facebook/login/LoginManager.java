// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (the sign-in service is not served here).
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * Logs in as the account named by the setting tripr.facebook.token: there is no Facebook here to
 * ask, so the configured token is the one the user "grants".
 */
public class LoginManager {

    private static final String TAG = "LoginManager";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the configured token current. Like the SDK, it reports only to a callback registered
     * for this login, and the app registers none here, so a missing token is only logged.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        try {
            logIn(permissions);
        } catch (FacebookException e) {
            Log.e(TAG, "logInWithReadPermissions: " + e.getMessage());
        }
    }

    /**
     * Sets the current token from tripr.facebook.token and returns the result; throws when the
     * setting is absent or empty. Used by LoginButton, which reports to its callback.
     */
    public LoginResult logIn(Collection<String> permissions) {
        String token = System.getProperty("tripr.facebook.token");
        if (token == null || token.isEmpty()) {
            throw new FacebookException("no Facebook account configured (tripr.facebook.token)");
        }
        AccessToken accessToken = new AccessToken(token);
        AccessToken.setCurrentAccessToken(accessToken);
        Log.d(TAG, "logged in with permissions " + permissions);
        return new LoginResult(accessToken);
    }
}
