/*
 * Walks both tutorial activities with Robolectric. Tutorial_TripsActivity steps to trip creation
 * and hands the created trip back as its own result, and Tutorial_NewTripCreated opens
 * ReviewPotentialMatchActivity for the trip it was given when that trip has matches. Both tests
 * sign in as fb-alice and fetch a trip through getTrips first, and each checks that the backend
 * then reports its tutorial number as seen.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.Trip;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The tutorials: the first walks to trip creation, the second opens the new trip's matches. */
public class TutorialTest extends AppTestCase {

    private Trip alicesTrip() {
        signIn("fb-alice");
        AtomicReference<List<Trip>> trips = new AtomicReference<>();
        TriprApplication.getBackend().getTrips((success, result, error) -> trips.set(result));
        waitFor(() -> trips.get() != null);
        // The first trip of the list is used; the second test depends on it being the Lisbon trip
        // with matches.
        return trips.get().get(0);
    }

    /** Opens the new-trip tutorial as TripsActivity does and taps through both steps. */
    private Tutorial_NewTripCreated tapThroughNewTripTutorial(Trip trip) {
        Intent intent = new Intent().putExtra("tripObject", trip);
        Tutorial_NewTripCreated tutorial = Robolectric.buildActivity(Tutorial_NewTripCreated.class, intent).setup().get();
        // Clicking the main layout moves to the second step, which must then be visible before its
        // own click finishes the tutorial.
        tutorial.findViewById(R.id.main_layout).performClick();
        View second = tutorial.findViewById(R.id.content_trip_tile_2);
        assertEquals(View.VISIBLE, second.getVisibility());
        second.performClick();
        assertTrue(tutorial.isFinishing());
        return tutorial;
    }

    @Test
    public void tripsTutorialCreatesATripAndReturnsIt() {
        Trip trip = alicesTrip();
        Tutorial_TripsActivity tutorial = Robolectric.buildActivity(Tutorial_TripsActivity.class).setup().get();
        // Checked right after setup, so the flag is set when the tutorial opens, not when it ends.
        assertTrue(TriprApplication.getBackend().hasSeenTutorial(1));

        // The create button answers only in the second step.
        tutorial.findViewById(R.id.create_trip_button).performClick();
        // In the first step the button starts nothing; only after main_layout moves to the second
        // step does the same click start CreateTripActivity.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        tutorial.findViewById(R.id.main_layout).performClick();
        tutorial.findViewById(R.id.create_trip_button).performClick();
        Intent create = shadowOf(tutorial).getNextStartedActivityForResult().intent;
        assertEquals(CreateTripActivity.class.getName(), create.getComponent().getClassName());

        // The tripObject extra of the creation result comes back as the tutorial's own result, and
        // the tutorial finishes with RESULT_OK.
        shadowOf(tutorial).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("tripObject", trip));
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertEquals(trip.tripId, ((Trip) shadowOf(tutorial).getResultIntent().getSerializableExtra("tripObject")).tripId);
    }

    @Test
    public void newTripTutorialOpensReviewOfThatTrip() {
        Trip trip = alicesTrip();
        Tutorial_NewTripCreated tutorial = tapThroughNewTripTutorial(trip);
        assertTrue(TriprApplication.getBackend().hasSeenTutorial(2));

        Intent review = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(ReviewPotentialMatchActivity.class.getName(), review.getComponent().getClassName());
        ReviewPotentialMatchActivity screen = Robolectric.buildActivity(ReviewPotentialMatchActivity.class, review).setup().get();
        assertEquals("Lisbon", ((TextView) screen.findViewById(R.id.toolbarTitle)).getText().toString());
        TextView name = (TextView) screen.findViewById(R.id.nameOfUserTV);
        waitFor(() -> name.getText().toString().startsWith("Ben"));

        // Without matches the tutorial only closes.
        Trip noMatches = new Trip(trip);
        noMatches.numberOfMatches = 0;
        assertNull(shadowOf(tapThroughNewTripTutorial(noMatches)).getNextStartedActivity());
    }
}
