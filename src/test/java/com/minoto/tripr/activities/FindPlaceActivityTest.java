/*
 * Tests FindPlaceActivity's search list. The type helper starts the activity with or without the
 * placeOnly extra, types into the search field, and waits until the list has at least a given
 * number of rows. The test compares the unfiltered search, where an event follows the place, with
 * the placeOnly search, then taps the one place and checks the result intent.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The hometown pick: typing lists places; a tap returns the place; placeOnly hides events. */
public class FindPlaceActivityTest extends AppTestCase {

    private FindPlaceActivity type(boolean placeOnly, String text, int rows) {
        Intent intent = new Intent(TriprApplication.INSTANCE, FindPlaceActivity.class)
                .putExtra(FindPlaceActivity.INTENT_EXTRA_PLACE_ONLY, placeOnly);
        FindPlaceActivity activity = Robolectric.buildActivity(FindPlaceActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.find_place_edit_text)).setText(text);
        // The wait is "at least", so with one expected row it can return before later rows arrive.
        // That is why a backend round trip follows the placeOnly search.
        waitFor(() -> list(activity).getCount() >= rows);
        return activity;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.find_place_list);
    }

    @Test
    public void placeOnlySearchListsPlacesAndReturnsTheTappedOne() {
        signIn("fb-alice");
        // without placeOnly the event at that place is listed after the place
        ListView all = list(type(false, "Barcelona", 2));
        assertEquals("Barcelona Sound Festival (2030-09-03)", all.getItemAtPosition(1));

        FindPlaceActivity activity = type(true, "Barcelona", 1);
        // a backend round trip after the search, so an event answer would have arrived by now
        AtomicBoolean answered = new AtomicBoolean();
        TriprApplication.getBackend().getTrips((success, trips, error) -> answered.set(true));
        waitFor(answered::get);
        ListView places = list(activity);
        assertEquals(1, places.getCount());
        // With placeOnly the festival row seen in the unfiltered search is absent.
        assertEquals("Barcelona, Spain", places.getItemAtPosition(0));

        // Unlike the other taps in these tests, this click passes a row view built by the adapter
        // instead of null.
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries both the place id and its display name under "newPlaceId" and
        // "destinationName".
        assertEquals("place-barcelona", result.getStringExtra("newPlaceId"));
        assertEquals("Barcelona, Spain", result.getStringExtra("destinationName"));
        assertEquals(true, activity.isFinishing());
    }
}
