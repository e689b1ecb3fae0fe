// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID (there is no push service here).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Gives the device token. With no push service to register with, the token is a random UUID made
 * on first use and kept in the app's own preferences file, so it stays the same for the install.
 */
public class InstanceID {

    private static final String PREFERENCES_NAME = "com.google.android.gms.iid";
    private static final String TOKEN_KEY = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The install's token, the same for every sender and scope.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String token = preferences.getString(TOKEN_KEY, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(TOKEN_KEY, token).commit();
            }
            return token;
        }
    }
}
