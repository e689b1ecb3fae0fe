/*
 * Drives a Facebook sync button. First the button shows its loading label and cannot be clicked.
 * If a Facebook access token exists, the listed read permissions are requested and the backend
 * login is started with that token. The backend callback then restores the button with either the
 * sync label or the done label. Without a token, the button is restored at once.
 */
package com.minoto.tripr.utilities;

import android.app.Activity;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SyncFacebook {
    /**
     * These are the read permissions passed to the Facebook login whenever a sync starts.
     */
    public static final List<String> facebookPermissions = new ArrayList<>(Arrays.asList("public_profile", "email", "user_friends", "user_education_history", "user_work_history", "user_birthday", "user_photos", "user_likes", "user_location"));

    public static void requestPermissions(Activity activity, Button button) {
        disableSync(button);

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        String facebookToken = accessToken == null ? null : accessToken.getToken();
        if (facebookToken == null) {
            Log.e("onBackendButtonClick", "user not logged into facebook");
            enableSync(button);
        } else {
            // The permission request and the backend login are started one after the other. The
            // backend gets the token read above, not any token the permission request may later
            // issue.
            LoginManager.getInstance().logInWithReadPermissions(activity, facebookPermissions);
            TriprApplication.getBackend()
                    .userLogin(facebookToken, (success, error) -> {
                        // On failure the user sees a Toast and the button shows the sync label
                        // again so they can retry. On success it shows the done label and stays
                        // clickable.
                        if (!success) {
                            Log.e("login", "error logging into backend: " + error);
                            Toast.makeText(activity, "Error logging in, please try again.", Toast.LENGTH_LONG).show();
                            enableSync(button);
                        } else {
                            Log.d("login", "successfully logged into backend");
                            enableSyncDone(button);
                        }
                    });
        }
    }

    private static void enableSyncDone(Button button) {
        // Each of the three button states pairs a string resource with clickability; only the
        // loading state blocks clicks.
        button.setText(button.getResources().getString(R.string.button_sync_facebook_done));
        button.setClickable(true);
    }

    private static void enableSync(Button button) {
        button.setText(button.getResources().getString(R.string.button_sync_facebook));
        button.setClickable(true);
    }

    private static void disableSync(Button button) {
        button.setText(button.getResources().getString(R.string.button_sync_facebook_loading));
        button.setClickable(false);
    }

    public static void checkLogin(Activity activity) {

    }
}
