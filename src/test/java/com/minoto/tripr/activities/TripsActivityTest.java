/*
 * Exercises TripsActivity, the list screen opened after sign-in, by building it with Robolectric
 * and reading rows straight from its ListView adapter. openTrips signs in and stores the list in a
 * shared field, so tile and shownTile always work on the screen opened most recently, and
 * openAlicesTrips also waits until the hometown row and the one trip row are present. Navigation
 * is checked by popping started intents and comparing component class names and extras. Most tests
 * mark tutorial 1 as seen first; the first test, which does not, expects Tutorial_TripsActivity as
 * the first started screen.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.Trip;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The trips home lists the hometown and the user's trips and leads to every screen. */
public class TripsActivityTest extends AppTestCase {

    /**
     * Set by openTrips and replaced on each call, so after openTrips("fb-ben") the helpers read
     * the new screen's list.
     */
    private ListView list;

    /** Signs in as MainActivity does, then opens the home screen. */
    private TripsActivity openTrips(String facebookToken) {
        signIn(facebookToken);
        TripsActivity activity = Robolectric.buildActivity(TripsActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.trips_list_view);
        return activity;
    }

    /** Alice's home screen once her one trip has arrived. */
    private TripsActivity openAlicesTrips() {
        TripsActivity activity = openTrips("fb-alice");
        // A count of 2 is the hometown row at position 0 plus the single trip at position 1; the
        // adapter fills only after the backend answers, hence the wait.
        waitFor(() -> list.getAdapter().getCount() == 2);
        return activity;
    }

    private View tile(int position) {
        // Passing null as convertView makes the adapter inflate and bind a new row outside the
        // list, which is enough for reading texts and clicking.
        return list.getAdapter().getView(position, null, list);
    }

    /** The list's row at a position, laid out in the window. */
    private View shownTile(int position) {
        // Rows that must handle touches come from a real layout pass instead of tile; 2000 pixels
        // of height fit both rows, so child index equals adapter position because the first
        // visible child is position 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    /** A finger held on the view past the long-press time, then lifted. */
    private static void longPress(View v) {
        // Both events carry the same down time so they form one gesture.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // One second of looper time passes the long-press timeout, so the pending long-press
        // callback runs while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Idling after the up event runs whatever the release posted, so the null check that
        // follows sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String next(Activity activity) {
        // Pops the next started intent; when nothing was started it returns null and getComponent
        // throws, which fails the test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsHometownAndTripsAndOpensTheirScreens() {
        TripsActivity activity = openAlicesTrips();
        // This first intent is the tutorial because this test does not mark tutorial 1 as seen.
        assertEquals(Tutorial_TripsActivity.class.getName(), next(activity));

        assertEquals("Paris", text(tile(0), R.id.textview_hometile_title));
        View lisbon = tile(1);
        assertEquals("Lisbon", text(lisbon, R.id.title));
        assertEquals("10 Jun - 20 Jun", text(lisbon, R.id.dates));

        lisbon.findViewById(R.id.trip_specific).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripSpecificTileActivity.class.getName(), detail.getComponent().getClassName());
        // The trip travels as a Serializable extra under "trip" here, while the edit intent below
        // uses the key "Trip", so each target screen has its own key.
        assertEquals("trip-alice-lisbon", ((Trip) detail.getSerializableExtra("trip")).tripId);

        lisbon.findViewById(R.id.trip_matches_imageview).performClick();
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewPotentialMatchActivity.class.getName(), review.getComponent().getClassName());
        // home is passed as the string "false", not as a boolean extra; the hometown tile sends
        // "true".
        assertEquals("false", review.getStringExtra("home"));
        assertEquals("trip-alice-lisbon", ((Trip) review.getSerializableExtra("trip")).tripId);

        // A long press asks first, then opens the trip for editing; lifting the finger opens nothing.
        longPress(shownTile(1).findViewById(R.id.image_view));
        // Null here shows the long press alone started nothing; the edit intent appears only after
        // the dialog's positive button is clicked.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // btn_p comes from the material dialog library's R because the dialog's layout belongs to
        // that library, not the app.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(me.drakeet.materialdialog.R.id.btn_p).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateTripActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("trip-alice-lisbon", ((Trip) edit.getSerializableExtra("Trip")).tripId);
    }

    @Test
    public void tileBoundAgainToATripWithoutPhotoDropsTheOldPhoto() {
        // Marking tutorial 1 seen keeps the tutorial from being started first, so the intents this
        // test pops are the ones it expects.
        TriprApplication.getBackend().setTutorialSeen(1);
        openAlicesTrips();
        View lisbon = tile(1);
        ImageView photo = (ImageView) lisbon.findViewById(R.id.image_view);
        // Picasso delivers the photo after a delayed batch message, so let the clock run
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // A null drawable means the photo has not reached the view yet, so the loop keeps
            // advancing the clock.
            return photo.getDrawable() != null;
        });

        // the same tile shown again for the trip, now without a photo
        ((Trip) list.getAdapter().getItem(1)).placePhotoUrl = null;
        list.getAdapter().getView(1, lisbon, list);
        assertNull(photo.getDrawable());
    }

    @Test
    public void hometownTileOffersVisitorsOnlyWhenThereAreSome() {
        TriprApplication.getBackend().setTutorialSeen(1);
        TripsActivity activity = openAlicesTrips();
        ImageView matches = (ImageView) tile(0).findViewById(R.id.hometown_matches_imageview);
        // getCreatedFromResId tells which drawable resource the adapter set, potential_match when
        // the account has people to go through.
        assertEquals(R.drawable.potential_match, shadowOf(matches.getDrawable()).getCreatedFromResId());
        matches.performClick();
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewPotentialMatchActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("true", review.getStringExtra("home"));
        // Launching the screen with the very intent the tile built shows its extras are enough for
        // ReviewPotentialMatchActivity to load a first match.
        ReviewPotentialMatchActivity screen = Robolectric.buildActivity(ReviewPotentialMatchActivity.class, review).setup().get();
        // Only the prefix is compared because the shown text has more after the name.
        waitFor(() -> text(screen.getWindow().getDecorView(), R.id.nameOfUserTV).startsWith("Dan "));

        // Ben has no local matching, so his tile only says there is no one.
        openTrips("fb-ben");
        // openTrips replaced the list field, so this wait and tile(0) below read fb-ben's screen.
        waitFor(() -> list.getAdapter().getCount() == 2);
        matches = (ImageView) tile(0).findViewById(R.id.hometown_matches_imageview);
        assertEquals(R.drawable.no_potential_match, shadowOf(matches.getDrawable()).getCreatedFromResId());
        matches.performClick();
        // With no_potential_match the click shows this toast instead of starting an activity.
        assertEquals("No more people to review right now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createdTripIsShownFirstWithItsTutorial() {
        TriprApplication.getBackend().setTutorialSeen(1);
        TripsActivity activity = openAlicesTrips();

        activity.findViewById(R.id.create_trip_button).performClick();
        // The create button starts CreateTripActivity for a result; its intent is kept to deliver
        // that result back to this screen later.
        Intent createIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreateTripActivity.class.getName(), createIntent.getComponent().getClassName());

        CreateTripActivity create = Robolectric.buildActivity(CreateTripActivity.class, createIntent).setup().get();
        create.findViewById(R.id.where_button).performClick();
        Intent findPlace = shadowOf(create).getNextStartedActivityForResult().intent;
        Intent place = new Intent().putExtra("destinationName", "Berlin, Germany").putExtra("newPlaceId", "place-berlin");
        // The test plays the place picker's answer with the extras destinationName and newPlaceId.
        shadowOf(create).receiveResult(findPlace, Activity.RESULT_OK, place);
        shadowOf(create).clickMenuItem(R.id.action_doneButton);
        // Finishing comes only after the backend has answered the save, so the test waits for it
        // instead of checking at once.
        waitFor(create::isFinishing);

        // The result intent CreateTripActivity set is handed back unchanged to TripsActivity,
        // which adds the new trip to its list.
        shadowOf(activity).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        assertEquals(3, list.getAdapter().getCount());
        // Count 3 with Berlin at position 1 shows the new trip goes right after the hometown row,
        // ahead of the Lisbon trip.
        assertEquals("Berlin", text(tile(1), R.id.title));
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Tutorial_NewTripCreated.class.getName(), tutorial.getComponent().getClassName());
        // The place name kept is "Berlin", not the picker's "Berlin, Germany", both on the tile
        // and in the tutorial's trip.
        assertEquals("Berlin", ((Trip) tutorial.getSerializableExtra("tripObject")).placeName);
    }

    @Test
    public void menuReachesEveryScreen() {
        TriprApplication.getBackend().setTutorialSeen(1);
        TripsActivity activity = openAlicesTrips();
        // items and screens are parallel arrays: the menu item at index i must start the screen at
        // the same index.
        int[] items = {R.id.trips_menu_profile, R.id.trips_menu_hometown_preferences,
                R.id.trips_menu_account_settings, R.id.trips_menu_support, R.id.trips_menu_trending,
                R.id.trips_menu_community};
        Class<?>[] screens = {ProfileActivity.class, LocalSettingsActivity.class, AccountSettingsActivity.class,
                SupportActivity.class, TrendingActivity.class, CommunityActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns false when the menu has no such item, so a missing entry fails
            // here before the intent check.
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), next(activity));
        }
    }

    @Test
    public void backendExtrasShowPopupOrForceLogout() {
        TriprApplication.getBackend().setTutorialSeen(1);
        TripsActivity greta = openTrips("fb-greta");
        // The popup appears only after the backend's reply with extras arrives, so the test waits
        // for a dialog to exist.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("A new version of Tripr is available.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A popup alone keeps the screen open, unlike the forced logout for fb-hugo below.
        assertFalse(greta.isFinishing());

        TripsActivity hugo = openTrips("fb-hugo");
        // peek leaves the intent in place so the following getNextStartedActivity can return it.
        waitFor(() -> shadowOf(hugo).peekNextStartedActivity() != null);
        Intent main = shadowOf(hugo).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Please sign in again.", main.getStringExtra("forceLogoutTextIntentExtra"));
    }
}
