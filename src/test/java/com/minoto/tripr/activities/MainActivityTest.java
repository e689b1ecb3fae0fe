/*
 * Tests where MainActivity sends a user after login. logInAs points the app at the test server
 * with a Facebook token, clicks the login button and returns the first activity started. The
 * fixture users lead to trips, to the date-of-birth screen, or to local settings. Other tests
 * cover the blocked-login popup and its support link, and the message shown on a forced logout
 * passed in intent extras.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Logging in routes to the right screen. */
public class MainActivityTest extends AppTestCase {

    /**
     * Holds the last activity built, so a test can still deliver results to it after logInAs
     * returns.
     */
    private MainActivity activity;

    private Intent logInAs(String facebookToken) {
        server.pointAppHere(facebookToken);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.logInButton).performClick();
        // peek leaves the started intent queued, and the get on the next line consumes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void userWithDateOfBirthAndHometownReachesTrips() {
        Intent next = logInAs("fb-alice");

        assertEquals(TripsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("user-alice", TriprApplication.getBackend().getUserId());
    }

    @Test
    public void newUserIsAskedForDateOfBirth() {
        Intent next = logInAs("fb-eva");

        assertEquals(SetDateOfBirthActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void userWithoutHometownIsAskedForItThenReachesTrips() {
        Intent next = logInAs("fb-ivy");
        assertEquals(LocalSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The extra tells LocalSettingsActivity that the hometown is missing.
        assertEquals("missingHometown", next.getStringExtra(Intent.EXTRA_TEXT));

        // once LocalSettingsActivity has saved a hometown, its result goes on to trips
        HashMap<String, String> settings = new HashMap<>();
        settings.put("hometownPlaceId", "place-berlin");
        AtomicBoolean saved = new AtomicBoolean();
        // The hometown is stored directly through the backend, standing for what
        // LocalSettingsActivity would save. The result is delivered only after that succeeds.
        TriprApplication.getBackend().updateLocalSettings(settings, (success, error) -> saved.set(success));
        waitFor(saved::get);
        // An OK result with an empty intent is enough for MainActivity to move on to
        // TripsActivity.
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent());
        assertEquals(TripsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blockedLoginShowsItsPopupAndStays() {
        server.pointAppHere("fb-finn");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.logInButton).performClick();
        // A blocked login ends in an alert dialog rather than a started activity, so the test
        // waits for the dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your account is under review.", shadowOf(popup).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // The backend login button stays visible, so the user can try again from this screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backend_login_button).getVisibility());
        // no session is kept, so a restart asks again
        waitFor(() -> !TriprApplication.getBackend().isLoggedIn());

        // The positive button opens the support page through an ACTION_VIEW intent.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/support/blocked", browser.getDataString());
    }

    @Test
    public void forcedLogoutShowsItsMessage() {
        Intent intent = new Intent(TriprApplication.INSTANCE, MainActivity.class)
                .putExtra(MainActivity.FORCE_LOGOUT_TEXT_INTENT_EXTRA, "Please sign in again.")
                .putExtra(MainActivity.FORCE_LOGOUT_URL_INTENT_EXTRA, (String) null);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please sign in again.", shadowOf(popup).getMessage().toString());
        assertTrue(shadowOf(popup).isCancelable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logInButton).getVisibility());
        // A forced logout leaves the user on the login screen with nothing started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
