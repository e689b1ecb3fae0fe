// Stand-in for the Facebook SDK's com.facebook.CallbackManager (the sign-in service is not served here).
package com.facebook;

import android.content.Intent;

/**
 * Where activities forward their results for the SDK. The stand-in's login reports straight to
 * the registered callback without starting any activity, so no result is ever its own.
 */
public class CallbackManager {

    /**
     * Returns false: no activity result belongs to the stand-in.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
