// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (the sign-in service is not served here).
package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Nothing needs setting up in the stand-in: the token comes from the setting tripr.facebook.token
 * at login and graph requests read tripr.graph.url when they run.
 */
public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";

    private FacebookSdk() {
    }

    /**
     * Only logs; may be called more than once, as the app does.
     */
    public static void sdkInitialize(Context context) {
        Log.d(TAG, "sdkInitialize");
    }
}
