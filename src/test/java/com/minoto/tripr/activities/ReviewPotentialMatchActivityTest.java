/*
 * Tests the screen that shows potential matches one card at a time, opened for review from home,
 * for one of the user's trips, or for one specific match. Two tests walk a tick that completes a
 * mutual match and a cross that empties the queue, using settle to let card animations and server
 * answers run. Two tests use the card adapter and the scroll view directly, without an activity.
 * The last test checks a specific-match intent, its details and its single-card ending.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.adapters.ProfileFlingAdapter;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.interfaces.ProfileFlingCallback;
import com.minoto.tripr.models.Connection;
import com.minoto.tripr.models.JavaJson;
import com.minoto.tripr.models.Match;
import com.minoto.tripr.models.Trip;
import com.minoto.tripr.ui.LockableScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Reviewing potential matches, one card at a time; tick, cross, no one left; cards, scrolling. */
public class ReviewPotentialMatchActivityTest extends AppTestCase {

    private ReviewPotentialMatchActivity open(Intent intent) {
        return Robolectric.buildActivity(ReviewPotentialMatchActivity.class, intent).setup().get();
    }

    private Intent review(String tripId) {
        Intent intent = new Intent(TriprApplication.getBackend().getApplication(), ReviewPotentialMatchActivity.class);
        // A null trip id means reviewing from home. Otherwise the trip is found among the
        // signed-in user's trips and passed whole as the "trip" extra.
        if (tripId == null) {
            intent.putExtra("home", "true");
        } else {
            AtomicReference<Trip> found = new AtomicReference<>();
            TriprApplication.getBackend().getTrips((success, trips, error) -> {
                // Every trip is compared, so when ids repeat, found ends on the last trip with
                // that id.
                for (Trip trip : trips) if (trip.tripId.equals(tripId)) found.set(trip);
            });
            waitFor(() -> found.get() != null);
            intent.putExtra("home", "false");
            intent.putExtra("trip", found.get());
        }
        return intent;
    }

    private static String shownName(ReviewPotentialMatchActivity activity) {
        return ((TextView) activity.findViewById(R.id.nameOfUserTV)).getText().toString();
    }

    /** Runs the card's exit animation and whatever the server answers. */
    private static void settle() {
        // Advances the main looper by two seconds of virtual time, running every task posted for
        // that span, such as the card's exit animation and delayed callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void tickOfSomeoneWhoTickedBackOpensTheMatch() {
        signIn("fb-ben");
        AtomicReference<Match> alice = new AtomicReference<>();
        // As fb-ben, the first match for trip-ben-lisbon is fetched and ticked, so the later tick
        // from the other side meets an existing one.
        TriprApplication.getBackend().getMatchForTrip("trip-ben-lisbon", new ArrayList<>(),
                (success, match, error) -> alice.set(match));
        waitFor(() -> alice.get() != null);
        AtomicReference<String> ticked = new AtomicReference<>();
        TriprApplication.getBackend().tickMatch(alice.get(),
                (success, connection, error) -> ticked.set(success + " " + connection));
        waitFor(() -> ticked.get() != null);
        // "true null" means the tick succeeded but returned no connection, because the other side
        // has not ticked yet.
        assertEquals("true null", ticked.get());

        signIn("fb-alice");
        ReviewPotentialMatchActivity activity = open(review("trip-alice-lisbon"));
        waitFor(() -> shownName(activity).startsWith("Ben Carter"));
        assertEquals("Runner and coffee snob.",
                ((TextView) activity.findViewById(R.id.textview_potmat_bio)).getText().toString());

        activity.findViewById(R.id.tickBTN).performClick();
        settle();
        // The match screen starts only after the server answers, so the test waits for the started
        // intent instead of reading it at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MatchActivity.class.getName(), next.getComponent().getClassName());
        Connection connection = (Connection) next.getSerializableExtra("Connection");
        assertEquals("user-ben", connection.otherUserId);
        // A completed match arrives with its chat conversation id already set.
        assertNotNull(connection.layerConversationId);
        // The next person for the trip (Hugo, a Lisbon local) follows.
        waitFor(() -> shownName(activity).startsWith("Hugo Silva"));
    }

    @Test
    public void crossRemovesTheCandidateUntilNoOneIsLeft() {
        signIn("fb-chloe");
        ReviewPotentialMatchActivity activity = open(review(null));
        waitFor(() -> shownName(activity).startsWith("Ben Carter"));

        activity.findViewById(R.id.crossBTN).performClick();
        settle();
        // With no further candidate, the cross closes the screen and starts nothing.
        waitFor(activity::isFinishing);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Reviewing again finds no one: the screen closes without showing a card.
        ReviewPotentialMatchActivity again = open(review(null));
        waitFor(again::isFinishing);
        // The name view stays empty, which shows that no card was filled before the screen
        // finished.
        assertEquals("", shownName(again));
    }

    @Test
    public void recycledCardShowsTheBadgeOfItsOwnMatch() {
        // Shared JSON tail that closes each object and gives both cards the same picture from the
        // test server, so the two cards differ only in the verified flag.
        String photo = ",\"profilePictureUrl\":\"" + server.url() + "/images/alice-1.png\"}";
        List<Match> cards = List.of(new Match(new JavaJson("{\"verified\":true" + photo)),
                new Match(new JavaJson("{\"verified\":false" + photo)));
        ProfileFlingAdapter adapter = new ProfileFlingAdapter(RuntimeEnvironment.getApplication(), cards,
                new ProfileFlingCallback() {
                    public void onSuccess() { }
                    public void onError(String errorMsg) { }
                });
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View card = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, card.findViewById(R.id.verifiedBadgeIV).getVisibility());
        // Card 0's view is passed back as the convertView for position 1. The badge must turn
        // GONE, so binding has to set its visibility each time and not only when showing it.
        assertEquals(View.GONE, adapter.getView(1, card, parent).findViewById(R.id.verifiedBadgeIV).getVisibility());
    }

    @Test
    public void quickScrollFlingsOnAfterTheFingerLifts() {
        LockableScrollView scroll = new LockableScrollView(RuntimeEnvironment.getApplication(), null);
        View content = new View(RuntimeEnvironment.getApplication());
        content.setMinimumHeight(10000);
        scroll.addView(content);
        // The view is measured and laid out at 480 by 800 over 10000-pixel content, so there is
        // room left to scroll.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 480, 800);
        // unlocked as a touch on the profile does, a finger pushes the content up quickly and lifts
        scroll.setScrollingEnabled(true);
        long down = SystemClock.uptimeMillis();
        // Seven events 10 ms apart: DOWN at y 700, five MOVEs and UP at y 100, each 100 pixels
        // higher, about 10000 pixels per second upward.
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, 100, 700 - 100 * i, 0));
        }
        int lifted = scroll.getScrollY();
        // After 100 ms of virtual time, computeScroll advances the fling. A scrollY greater than
        // at lift shows that motion went on after UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scroll.computeScroll();
        assertTrue(scroll.getScrollY() > lifted);
    }

    @Test
    public void specificMatchShowsItsDetailsAndOpensTripsMap() {
        signIn("fb-alice");
        Intent intent = new Intent(TriprApplication.getBackend().getApplication(), ReviewPotentialMatchActivity.class);
        intent.putExtra("specificMatch", new Match("user-ben", "trip-alice-lisbon", "trip-ben-lisbon"));
        ReviewPotentialMatchActivity activity = open(intent);
        waitFor(() -> shownName(activity).startsWith("Ben Carter"));

        assertEquals("Lisbon", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals("Work", ((TextView) activity.findViewById(R.id.purpose_text)).getText().toString());
        assertEquals("9 Trips", ((TextView) activity.findViewById(R.id.trips_text)).getText().toString());
        activity.findViewById(R.id.trips_wrapper).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripsMapActivity.class.getName(), map.getComponent().getClassName());
        // The trips map receives the match itself, and its matchId is the other user's id.
        assertEquals("user-ben", ((Match) map.getSerializableExtra("match")).matchId);

        // Only this match is reviewed: a cross ends the screen without fetching another.
        activity.findViewById(R.id.crossBTN).performClick();
        settle();
        waitFor(activity::isFinishing);
        // The cross starts no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
