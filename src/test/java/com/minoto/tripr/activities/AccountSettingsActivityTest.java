package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.CurrentUser;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Notification switches, privacy page, logout and account deletion. */
public class AccountSettingsActivityTest extends AppTestCase {

    private AccountSettingsActivity open() {
        signIn("fb-alice");
        return Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
    }

    /** The activity has gone back to the login screen, as Backend.logout does. */
    private static void assertBackAtLogin(AccountSettingsActivity activity) {
        // The activity finishes only once the backend's answer has been handled on the main
        // looper, so the looper is run until isFinishing holds before the started intent is read.
        waitFor(activity::isFinishing);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The login intent must clear the back stack, and a sign-out the user chose is expected to
        // carry no forced-logout text.
        assertNull(login.getStringExtra(MainActivity.FORCE_LOGOUT_TEXT_INTENT_EXTRA));
        assertFalse(TriprApplication.getBackend().isLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void notificationSwitchesAreSaved() {
        AccountSettingsActivity activity = open();
        Switch peopleToReview = (Switch) activity.findViewById(R.id.switch_people_to_review);
        Switch newMessages = (Switch) activity.findViewById(R.id.switch_new_message);
        // In the bundled data people-to-review starts off and new messages starts on, so one click
        // on each flips both values.
        assertFalse(peopleToReview.isChecked());
        assertTrue(newMessages.isChecked());

        peopleToReview.performClick();
        newMessages.performClick();
        shadowOf(activity).clickMenuItem(R.id.action_done);
        waitFor(activity::isFinishing);

        assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
        CurrentUser user = TriprApplication.getBackend().getCurrentUser();
        assertEquals("1", user.peopleToReviewNotification);
        // The settings are stored as "1" and "0" strings, and tickNotification was never touched,
        // so it is expected to keep its "1".
        assertEquals("0", user.newMessageNotification);
        assertEquals("1", user.tickNotification);
    }

    @Test
    public void facebookResyncLogsInAgain() {
        AccountSettingsActivity activity = open();
        Button sync = (Button) activity.findViewById(R.id.button_sync_facebook);
        sync.performClick();
        // With no current Facebook access token, the first click is expected to leave the button
        // label unchanged.
        assertEquals(activity.getString(R.string.button_sync_facebook), sync.getText().toString());

        AccessToken.setCurrentAccessToken(new AccessToken("fb-alice"));
        sync.performClick();
        // While the login request is in flight the button takes no clicks, so waiting for it to
        // become clickable again waits for the backend's answer.
        assertFalse(sync.isClickable());
        waitFor(sync::isClickable);

        assertEquals(activity.getString(R.string.button_sync_facebook_done), sync.getText().toString());
        assertEquals("user-alice", TriprApplication.getBackend().getUserId());
    }

    @Test
    public void privacyPolicyOpensInWebView() {
        AccountSettingsActivity activity = open();
        activity.findViewById(R.id.button_privacy_policy).performClick();

        Intent page = shadowOf(activity).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("Privacy policy", ((TextView) web.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals("http://app.example/privacy/",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void logoutReturnsToLogin() {
        AccountSettingsActivity activity = open();
        activity.findViewById(R.id.button_logout).performClick();
        activity.mLogoutDialog.getPositiveButton().performClick();

        assertBackAtLogin(activity);
    }

    @Test
    public void deletedAccountCannotSignInAgain() {
        AccountSettingsActivity activity = open();
        activity.findViewById(R.id.button_delete_account).performClick();
        activity.mMaterialDialog.getPositiveButton().performClick();

        assertBackAtLogin(activity);
        assertTrue(ShadowToast.showedToast("Your account has been deleted."));
        AtomicReference<String> error = new AtomicReference<>();
        TriprApplication.getBackend().userLogin("fb-alice", (success, e) -> error.set(success ? "ok" : e));
        waitFor(() -> error.get() != null);
        assertTrue(error.get(), error.get().contains("unknown facebook token"));
    }
}
