/*
 * Tests two map screens through the GoogleMap in the fragment with id map. TripsMapActivity gets
 * the current user as an extra, and ShowLocationActivity gets coordinates and a name. Both finish
 * at once when those extras are missing. assertPin checks a marker's title, icon resource and
 * position.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.Trip;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The trips map and one person's location. */
public class MapsTest extends AppTestCase {

    private static GoogleMap map(Activity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static void assertPin(MarkerOptions pin, String title, int icon, double lat, double lon) {
        assertEquals(title, pin.getTitle());
        // The icon is compared through the descriptor's resource id, so the drawable itself is not
        // loaded.
        assertEquals(icon, pin.getIcon().getResourceId());
        assertEquals(new LatLng(lat, lon), pin.getPosition());
    }

    @Test
    public void ownMapPinsHometownAndTripsByDate() {
        // Dan also went to Berlin in the past.
        signIn("fb-dan");
        Trip past = new Trip(Trip.DefaultType.trip);
        past.placeId = "place-berlin";
        past.tripStartDate = Helper.dateFromString("2020-05-01");
        past.tripEndDate = Helper.dateFromString("2020-05-03");
        AtomicBoolean saved = new AtomicBoolean();
        // Adds a 2020 trip for Dan through the backend, and the test waits until it is stored.
        TriprApplication.getBackend().createTrip(past, (success, trip, error) -> saved.set(success));
        waitFor(saved::get);
        // The second sign-in comes after the trip is stored and before the current user is put
        // into the intent.
        signIn("fb-dan");

        // As ProfileActivity opens it.
        Intent intent = new Intent().putExtra("currentUser", TriprApplication.getBackend().getCurrentUser());
        Activity activity = Robolectric.buildActivity(TripsMapActivity.class, intent).setup().get();
        // Four markers: the hometown plus three trips, including the new Berlin one.
        waitFor(() -> map(activity).getMarkers().size() == 4);

        List<MarkerOptions> pins = map(activity).getMarkers();
        // The hometown comes first with the house pin, and the camera is centred on it.
        assertPin(pins.get(0), "Amsterdam", R.drawable.pin_house, 52.3676, 4.9041);
        assertEquals(new LatLng(52.3676, 4.9041), map(activity).getCameraPosition().target);
        // The 2020 Berlin trip gets the blue pin and precedes the two green ones, among them the
        // festival dated 2030-09-03.
        assertPin(pins.get(1), "Berlin", R.drawable.pin_blue, 52.52, 13.405);
        assertPin(pins.get(2), "Barcelona Sound Festival", R.drawable.pin_green, 41.3874, 2.1686);
        assertPin(pins.get(3), "Paris", R.drawable.pin_green, 48.8566, 2.3522);
    }

    @Test
    public void locationShowsOnePersonsPin() {
        Intent intent = new Intent().putExtra("latitude", 38.7223).putExtra("longitude", -9.1393)
                .putExtra("userName", "Chloe");
        Activity activity = Robolectric.buildActivity(ShowLocationActivity.class, intent).setup().get();
        waitFor(() -> map(activity).getMarkers().size() == 1);

        assertPin(map(activity).getMarkers().get(0), "Chloe", R.drawable.pin_green, 38.7223, -9.1393);
        // A single person's location is shown at zoom 16.
        assertEquals(16f, map(activity).getCameraPosition().zoom, 0f);
        assertEquals("Chloe's location", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    @Test
    public void mapsWithoutDataCloseAtOnce() {
        // Without the currentUser extra, or without coordinates, each screen finishes during
        // setup.
        assertTrue(Robolectric.buildActivity(TripsMapActivity.class).setup().get().isFinishing());
        Intent noPlace = new Intent().putExtra("userName", "Chloe");
        assertTrue(Robolectric.buildActivity(ShowLocationActivity.class, noPlace).setup().get().isFinishing());
    }
}
