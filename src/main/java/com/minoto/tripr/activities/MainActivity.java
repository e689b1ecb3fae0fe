/*
 * Runs the login screen: it decides whether to skip past login, exchange a cached Facebook token
 * for a backend session, or show a button, and then sends the signed-in user through any missing
 * profile screens before the trips list. onCreate shows a spinner, wires the Facebook button and
 * then either shows a forced-logout popup or calls runLoginFlow. Each path ends in one of the four
 * show/hide methods or in enter(). enter() and onActivityResult form a loop: each finished profile
 * screen calls enter() again, which picks the next missing field until none remain.
 */
package com.minoto.tripr.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.Extras;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Request codes for the two profile screens started for a result. onActivityResult matches on
     * them and passes every other code to the Facebook callback manager, so a Facebook result with
     * the same code would be taken for a profile result.
     */
    private static final int LOCAL_SETTINGS_REQUEST_CODE = 1;
    private static final int SET_DATE_OF_BIRTH_REQUEST_CODE = 2;
    /**
     * Extras read in onCreate. When the text extra is present, the text and the URL extra (null if
     * absent) are shown as a popup, and the automatic login flow is skipped.
     */
    public static final String FORCE_LOGOUT_TEXT_INTENT_EXTRA = "forceLogoutTextIntentExtra";
    public static final String FORCE_LOGOUT_URL_INTENT_EXTRA = "forceLogoutUrlIntentExtra";

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Created in configureFacebookLoginButton and fed from the default branch of onActivityResult;
     * the Facebook login callback only fires once results reach it there.
     */
    private CallbackManager callbackManager;
    private Tracker mTracker;
    private Button backendLoginButton;
    private LoginButton loginButton;
    ProgressWheel wheel;
    VideoView backgroundVideo;

    /**
     * After each of these four methods exactly one of the spinner, the Facebook button and the
     * backend button is visible; the spinner only spins while it is shown.
     */
    private void enableFacebookLogin() {
        wheel.stopSpinning();
        wheel.setVisibility(View.GONE);
        backendLoginButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
    }

    private void enableBackendLogin() {
        wheel.stopSpinning();
        wheel.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        backendLoginButton.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the button from the cached Facebook token. A user who already has a token only needs
     * the backend step, so the Facebook button is hidden for them.
     */
    private void enableLogin() {
        Log.d("login", "enabling login...");
        if (AccessToken.getCurrentAccessToken() != null) {
            Log.d("login", "enabling backend login since we have a facebook token already");
            enableBackendLogin();
        } else {
            Log.d("login", "enabling facebook login since no facebook token present");
            enableFacebookLogin();
        }
    }

    /**
     * Busy state shown while a login request is in flight, so neither button can start a second
     * request.
     */
    private void disableLogin() {
        wheel.spin();
        wheel.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);
        backendLoginButton.setVisibility(View.GONE);
    }


    /**
     * Starts in the busy state so that no button flashes before the flow decides which one to
     * show. The Facebook button is configured before any path can show it again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TriprApplication application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();

        wheel = (ProgressWheel) findViewById(R.id.progress_wheel_main);
        loginButton = (LoginButton) findViewById(R.id.logInButton);
        backendLoginButton = (Button) findViewById(R.id.backend_login_button);
        backendLoginButton.setOnClickListener(this);

        disableLogin();
        configureFacebookLoginButton();
        Intent intent = getIntent();
        if (intent != null) {
            String forceLogoutText = intent.getStringExtra(FORCE_LOGOUT_TEXT_INTENT_EXTRA);
            String forceLogoutUrl = intent.getStringExtra(FORCE_LOGOUT_URL_INTENT_EXTRA);

            // A forced logout skips runLoginFlow, so a stored backend session or Facebook token
            // does not sign the user straight back in.
            if (forceLogoutText != null) {
                TriprApplication.getBackend().showPopupWithUrl(forceLogoutText, forceLogoutUrl, this);
                enableLogin();
                return;
            }
        }
        runLoginFlow();
    }

    /**
     * For example, a user with a saved Facebook token but no backend session goes straight to
     * loginToBackend without tapping anything, and a user with neither sees the Facebook button.
     */
    private void runLoginFlow() {
        // checks backend first, then facebook
        Log.d("login", "started");

        if (TriprApplication.getBackend().isLoggedIn()) {
            Log.d("login", "already logged into backend");
            enter();
        } else if (AccessToken.getCurrentAccessToken() != null) {
            Log.d("login", "not logged into backend, but logged into facebook");
            String facebookToken = AccessToken.getCurrentAccessToken().getToken();
            loginToBackend(facebookToken);
        } else {
            Log.d("login", "not logged into backend or facebook");
            enableLogin();
        }
    }

    /**
     * Sets the read permissions and the result callback on the SDK's button. The callback only
     * runs after onActivityResult forwards the dialog's result to callbackManager.
     */
    private void configureFacebookLoginButton() {
        callbackManager = CallbackManager.Factory.create();
        // required permissions:
        loginButton.setReadPermissions("public_profile",
                "email",
                "user_friends",
                "user_education_history",
                "user_work_history",
                "user_birthday",
                "user_photos",
                "user_likes",
                "user_location",
                "user_tagged_places");

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Back to the busy state while the new token is exchanged with the backend.
                disableLogin();
                String facebookToken = loginResult.getAccessToken().getToken();
                Log.d("login", "successfully logged in with access token");

                loginToBackend(facebookToken);
            }

            @Override
            public void onCancel() {
                // Cancel and error both show a toast and restore whichever button enableLogin
                // picks from the token state.
                Log.d("facebook", "user cancelled login");
                Toast.makeText(getApplicationContext(), "You cancelled the Facebook login.", Toast.LENGTH_LONG).show();
                enableLogin();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("login", "error logging into facebook: " + exception.getMessage());
                Toast.makeText(getApplicationContext(), "Error logging into Facebook, please try again.", Toast.LENGTH_LONG).show();
                enableLogin();
            }
        });
    }

    /**
     * Returns true only when the backend extras exist and say to block. A popup is shown only when
     * block text is present. Missing extras count as not blocked.
     */
    private boolean shouldBlockLogin() {
        Extras extras = TriprApplication.getBackend().getExtras();
        if (extras != null) {
            if (extras.shouldBlockLogin()) {
                if (extras.blockLoginText == null) {
                    return true;
                } else {
                    TriprApplication.getBackend().showPopupWithUrl(extras.blockLoginText,
                            extras.blockLoginUrl, this);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exchanges the Facebook token for a backend session. The result arrives in the callback,
     * which either shows a toast and restores a button, or goes through the block check to
     * enter().
     */
    private void loginToBackend(String facebookToken) {
        TriprApplication.getBackend().userLogin(facebookToken, (success, error) -> {
            if (!success) {
                Log.e("login", "error logging into backend: " + error);
                Toast.makeText(getApplicationContext(), "Error logging in, please try again.", Toast.LENGTH_LONG).show();
                enableLogin();
            } else {
                Log.d("login", "successfully logged into backend");

                // Checked only after a successful backend login, so the extras belong to this
                // user. A blocked user stays here with a button shown again, and the backend
                // session is ended so that the next launch does not enter past the block.
                if (shouldBlockLogin()) {
                    Log.d("login", "blocked login");
                    TriprApplication.getBackend().userLogout((loggedOut, logoutError) ->
                            Log.d("login", "ended the blocked session: " + loggedOut));
                    enableLogin();
                } else {
                    // enter() starts the navigation first. The layer controller login is only
                    // started once the backend accepted the user and the block check passed.
                    enter();
                    TriprApplication.getLayerController().login(null);
                }
            }
        });
    }

    /**
     * Reuses the cached Facebook token instead of opening the Facebook dialog again, so this
     * button skips straight to the backend exchange.
     */
    private void onBackendLoginButtonClick() {
        disableLogin();
        String facebookToken = AccessToken.getCurrentAccessToken().getToken();
        if (facebookToken == null) {
            Log.e("onBackendButtonClick", "user not logged into facebook");
            enableLogin();
        } else {
            loginToBackend(facebookToken);
        }
    }

    public void startTripsActivity() {
        Intent intent = new Intent(getApplicationContext(), TripsActivity.class);
        startActivity(intent);
        finish(); // ensures this Activity is not kept on the back stack, since the login screen is not needed anymore
    }

    /**
     * The text extra tells the settings screen which field is missing. The result comes back under
     * LOCAL_SETTINGS_REQUEST_CODE.
     */
    public void startLocalSettingsActivity() {
        Intent intent = new Intent(this, LocalSettingsActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, "missingHometown");
        startActivityForResult(intent, LOCAL_SETTINGS_REQUEST_CODE);
    }

    public void startSetDateOfBirthActivity() {
        Intent intent = new Intent(this, SetDateOfBirthActivity.class);
        startActivityForResult(intent, SET_DATE_OF_BIRTH_REQUEST_CODE);
    }

    /**
     * Routes a logged-in user through the required profile fields in a fixed order: date of birth,
     * then hometown, then trips. Each profile screen returns through onActivityResult, which calls
     * enter() again. A user missing both fields sees date of birth first and hometown second, then
     * the trips list. Without a backend session the login buttons come back instead.
     */
    private void enter() {
        if (!TriprApplication.getBackend().isLoggedIn()) {
            Log.e("enter", "error entering: not logged into backend");
            enableLogin();
            return;
        }

        if (TriprApplication.getBackend().isDateOfBirthMissing()) {
            startSetDateOfBirthActivity();
        } else if (TriprApplication.getBackend().isHometownMissing()) {
            startLocalSettingsActivity();
        } else {
            startTripsActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed profile screen leaves the user on the login screen with a button
        // shown, rather than entering with the field still missing.
        switch (requestCode) {
            case LOCAL_SETTINGS_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("login", "added missing hometown successfully");
                    enter();
                } else {
                    Log.e("login", "error adding missing hometown");
                    enableLogin();
                }
                break;
            case SET_DATE_OF_BIRTH_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("login", "set date of birth successfully");
                    enter();
                } else {
                    Log.e("login", "error setting date of birth");
                    enableLogin();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);

                // we use default result code(no connection to our app)
                // so it handles requests from facebook SDK
                callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view each time the screen returns to the foreground.
        mTracker.setScreenName("LoginScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The background is set up again on every resume.
        configureBackgroundVideo();
    }


    /**
     * While other audio is playing, a still image fitted by Picasso replaces the video. Otherwise
     * the bundled raw video is played from a resource URI built from the package name and the raw
     * resource id.
     */
    private void configureBackgroundVideo() {
        backgroundVideo = (VideoView) findViewById(R.id.backgroundVideo);

        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (am.isMusicActive()) {
            ImageView backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
            Picasso.with(this).load(R.drawable.tripr_bg_still_small).fit().into(backgroundImage);
            backgroundImage.setVisibility(View.VISIBLE);
        } else {

            Uri uri = Uri.parse("android.resource://com.minoto.tripr/" + R.raw.background_video);
            backgroundVideo.setVideoURI(uri);

            backgroundVideo.start();
            // loop the background video
            backgroundVideo.setOnCompletionListener(mp -> backgroundVideo.start());
        }
    }

    @Override
    public void onClick(View view) {
        // Only the backend button is registered with this listener. The Facebook button reports
        // through its own callback.
        switch (view.getId()) {
            case R.id.backend_login_button:
                onBackendLoginButtonClick();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        enableLogin();
    }
}
