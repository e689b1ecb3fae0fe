/*
 * Tests LocalSettingsActivity for a user with no hometown. Back is refused until a hometown is
 * set. The hometown comes from running the FindPlaceActivity that the screen started and returning
 * its result. Then the local-matching switch, the target gender and both thumbs of the age slider
 * are changed, and Done saves them. The stored values are read from the backend's current user.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.CurrentUser;
import com.minoto.tripr.ui.RangeSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Hometown (picked in FindPlaceActivity), local matching, gender and ages are saved. */
public class LocalSettingsActivityTest extends AppTestCase {

    /** Drags a thumb of the 18–75 slider from one age to another, as a finger would. */
    private static void drag(RangeSeekBar<Integer> slider, int fromAge, int toAge) {
        // The 16 dp padding is turned into pixels, and ages map linearly over the width left
        // between the two paddings. Example: at density 1 and width 600, usable is 568, and age 25
        // sits at 16 + 7·568/57 ≈ 85.75 px.
        float padding = 16 * slider.getResources().getDisplayMetrics().density;
        float usable = slider.getWidth() - 2 * padding;
        float from = padding + (fromAge - 18) * usable / (75 - 18);
        float to = padding + (toAge - 18) * usable / (75 - 18);
        // All three events share one timestamp and a fixed y of 10 px. Only x carries the drag.
        long t = SystemClock.uptimeMillis();
        slider.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        slider.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, 10, 0));
        slider.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 10, 0));
    }

    /** Runs the FindPlaceActivity that the screen started and returns its result, as Android does. */
    private static void pickPlace(Activity caller, String text) {
        // The started request must target FindPlaceActivity with placeOnly set. The finder is then
        // built from that very intent.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(FindPlaceActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(request.getBooleanExtra("placeOnly", false));
        FindPlaceActivity finder = Robolectric.buildActivity(FindPlaceActivity.class, request).setup().get();
        ((EditText) finder.findViewById(R.id.find_place_edit_text)).setText(text);
        ListView list = (ListView) finder.findViewById(R.id.find_place_list);
        waitFor(() -> list.getCount() > 0);
        // Taps the first row found and hands the finder's result code and intent back to the
        // caller.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(caller).receiveResult(request, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
    }

    @Test
    public void newHometownAndPreferencesAreSaved() {
        signIn("fb-ivy");
        Intent start = new Intent(TriprApplication.INSTANCE, LocalSettingsActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "missingHometown");
        LocalSettingsActivity activity = Robolectric.buildActivity(LocalSettingsActivity.class, start).setup().get();

        // no leaving before a hometown is set
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Please set your hometown first.", ShadowToast.getTextOfLatestToast());

        Button hometown = (Button) activity.findViewById(R.id.button_set_hometown);
        hometown.performClick();
        pickPlace(activity, "Lisbon");
        assertEquals("Hometown: Lisbon, Portugal", hometown.getText().toString());

        // One tap on the switch turns local matching to "no", as the final assertions expect.
        activity.findViewById(R.id.switch_connect_visitors).performClick();
        activity.findViewById(R.id.radio_target_gender_male).performClick();
        drag(activity.ageRangeSlider, 18, 25);
        drag(activity.ageRangeSlider, 75, 40);
        // a minimum closer than 5 years to the maximum snaps back
        drag(activity.ageRangeSlider, 25, 38);
        TextView ages = (TextView) activity.findViewById(R.id.textview_age_current_settings);
        // The last drag would move the minimum to 38, only 2 years below 40, so the label still
        // reads 25 – 40.
        assertEquals("25 – 40", ages.getText().toString());

        // The test waits for finishing after Done, then checks RESULT_OK and the saved user.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CurrentUser user = TriprApplication.getBackend().getCurrentUser();
        assertEquals("place-lisbon", user.hometownPlaceId);
        assertFalse(user.missingHometown);
        assertEquals("no", user.localMatches);
        assertEquals("male", user.localTargetGender);
        assertEquals(25, user.localTargetMinimumAge);
        assertEquals(40, user.localTargetMaximumAge);
    }
}
