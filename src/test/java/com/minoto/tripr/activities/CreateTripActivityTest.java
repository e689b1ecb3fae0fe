package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.Trip;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Creating a trip to a place or an event, editing it and deleting it. */
public class CreateTripActivityTest extends AppTestCase {

    private static CreateTripActivity open(Trip trip) {
        Intent intent = new Intent().putExtra(CreateTripActivity.INTENT_EXTRA_TRIP, trip);
        return Robolectric.buildActivity(CreateTripActivity.class, intent).setup().get();
    }

    /** Searches in FindPlaceActivity, as the where button opens it, and hands back the first row. */
    private static void findPlace(CreateTripActivity create, String search) {
        create.findViewById(R.id.where_button).performClick();
        // The where button starts FindPlaceActivity for a result, and its request intent is used
        // both to build that activity and to route the result back.
        Intent request = shadowOf(create).getNextStartedActivityForResult().intent;
        FindPlaceActivity find = Robolectric.buildActivity(FindPlaceActivity.class, request).setup().get();
        ((EditText) find.findViewById(R.id.find_place_edit_text)).setText(search);
        ListView results = (ListView) find.findViewById(R.id.find_place_list);
        // Search results come from the backend, so the looper is run until the adapter has a row;
        // then the first row is taken, whatever else the search returned.
        waitFor(() -> results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        // The two activities are built separately, so the find activity's result code and intent
        // are passed to the create activity by hand.
        shadowOf(create).receiveResult(request, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
    }

    /** Taps done and returns the trip handed back to the caller. */
    private static Trip save(CreateTripActivity create) {
        shadowOf(create).clickMenuItem(R.id.action_doneButton);
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // A result other than RESULT_OK fails the test before the trip extra is read.
        return (Trip) shadowOf(create).getResultIntent().getSerializableExtra("tripObject");
    }

    private static List<Trip> serverTrips() {
        AtomicReference<List<Trip>> trips = new AtomicReference<>();
        TriprApplication.getBackend().getTrips((success, result, error) -> trips.set(result));
        waitFor(() -> trips.get() != null);
        return trips.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String snackbar(View v) {
        if (v.getId() == android.support.design.R.id.snackbar_text) {
            return ((TextView) v).getText().toString();
        }
        String found = null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = snackbar(((ViewGroup) v).getChildAt(i));
                // Each child's answer replaces the earlier one, so with several snackbar texts in
                // the tree the last one in depth-first order wins; null means none was found.
                found = t != null ? t : found;
            }
        }
        return found;
    }

    @Test
    public void createsTripToAPlaceFoundByName() {
        signIn("fb-alice");
        CreateTripActivity create = open(null);
        assertEquals("Create trip", text(create, R.id.toolbarTitle));
        assertEquals(View.GONE, create.findViewById(R.id.delete_trip).getVisibility());

        findPlace(create, "Germany");
        assertEquals("Berlin, Germany", text(create, R.id.where_button));
        ImageView photo = (ImageView) create.findViewById(R.id.place_photo);
        // Picasso batches its results on a delay, so the looper's clock is moved on while waiting.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return photo.getDrawable() instanceof BitmapDrawable;
        });
        // The stand-in's picture of Berlin is one colour.
        assertEquals(Color.parseColor("#6c757d"), ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(1, 1));

        Trip saved = save(create);
        assertEquals("Trip created.", ShadowToast.getTextOfLatestToast());
        assertEquals("place-berlin", saved.placeId);
        assertEquals("Berlin", saved.placeName);
        // The span is rounded to whole days. For example, 604800000 ms plus 3600000 is 608400000,
        // and integer division by 86400000 gives 7. The extra hour keeps a span that is one hour
        // short, as across a daylight-saving change, from rounding down to 6.
        assertEquals(7, (saved.tripEndDate.getTime() - saved.tripStartDate.getTime() + 3600000) / 86400000);
        List<Trip> trips = serverTrips();
        // Alice's one bundled trip plus the new one make two on the server.
        assertEquals(2, trips.size());
        assertTrue(trips.stream().anyMatch(t -> t.tripId.equals(saved.tripId) && "place-berlin".equals(t.placeId)));
    }

    @Test
    public void eventTripTakesTheEventsDates() {
        signIn("fb-alice");
        CreateTripActivity create = open(null);
        findPlace(create, "Sound Festival");

        assertEquals("Barcelona Sound Festival", text(create, R.id.where_button));
        // Choosing an event is expected to fill the dates from the event, from day 3 to day 5 of
        // 2030, and to switch the purpose radio to event.
        assertEquals("3", text(create, R.id.from_day_text_view));
        assertEquals("5", text(create, R.id.to_day_text_view));
        assertEquals("2030", text(create, R.id.to_year_text_view));
        assertEquals(R.id.radio_purpose_event,
                ((RadioGroup) create.findViewById(R.id.radio_group_purpose)).getCheckedRadioButtonId());

        Trip saved = save(create);
        assertEquals("event-bcn-sound", saved.eventId);
        assertEquals("2030-09-05", Helper.stringFromDate(saved.tripEndDate));
    }

    @Test
    public void placeChosenAfterAnEventReplacesIt() {
        signIn("fb-alice");
        CreateTripActivity create = open(null);
        findPlace(create, "Sound Festival");
        // A place is chosen after the event, and the stored trip is expected to hold the place and
        // no event, so the earlier event choice must not survive.
        findPlace(create, "Germany");
        assertEquals("Berlin, Germany", text(create, R.id.where_button));

        String tripId = save(create).tripId;
        Trip onServer = serverTrips().stream().filter(t -> t.tripId.equals(tripId)).findFirst().get();
        assertEquals("place-berlin", onServer.placeId);
        assertFalse(onServer.isToEvent());
    }

    @Test
    public void editKeepsTargetTypeAgesAndEvent() {
        signIn("fb-chloe");
        // fb-chloe's first bundled trip is opened and saved unchanged; its target type, ages,
        // event and start date must come back from the server exactly as stored.
        CreateTripActivity edit = open(serverTrips().get(0));
        assertEquals("Edit trip", text(edit, R.id.toolbarTitle));
        // The age label joins the minimum and maximum ages with " - ".
        assertEquals("18 - 60", text(edit, R.id.age_range_text_view));

        Trip saved = save(edit);
        assertEquals("Trip saved.", ShadowToast.getTextOfLatestToast());
        Trip onServer = serverTrips().get(0);
        assertEquals("trip-chloe-sound", onServer.tripId);
        assertEquals("triprs", onServer.targetType.name());
        assertEquals(18, (int) onServer.minimumAge);
        assertEquals(60, (int) onServer.maximumAge);
        assertEquals("event-bcn-sound", onServer.eventId);
        assertEquals("2030-09-03", Helper.stringFromDate(onServer.tripStartDate));
        assertEquals("2030-09-05", Helper.stringFromDate(saved.tripEndDate));
    }

    @Test
    public void deletesAfterConfirming() {
        signIn("fb-alice");
        CreateTripActivity edit = open(serverTrips().get(0));
        edit.findViewById(R.id.delete_trip_button).performClick();
        // btn_p is the material dialog's positive button, and the test then waits for the activity
        // to finish before checking the toast and the server.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(me.drakeet.materialdialog.R.id.btn_p).performClick();
        waitFor(edit::isFinishing);

        assertEquals("Trip deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(serverTrips().isEmpty());
    }

    @Test
    public void unsavableOrRefusedTripStaysOpenWithItsError() {
        signIn("fb-alice");
        CreateTripActivity create = open(null);
        // The snackbar is searched for from the window's root view, so the search covers the whole
        // window.
        View wrapper = create.findViewById(R.id.Wrapper).getRootView();

        shadowOf(create).clickMenuItem(R.id.action_doneButton);
        waitFor(() -> snackbar(wrapper) != null);
        // With no place, dates or preferences chosen, done is expected to show this snackbar
        // instead of saving.
        assertEquals("Please choose a place, dates and preferences.", snackbar(wrapper));

        // A place the backend does not know: createTrip fails.
        create.findViewById(R.id.where_button).performClick();
        Intent request = shadowOf(create).getNextStartedActivityForResult().intent;
        // The result intent is made by hand with only the destinationName and newPlaceId extras,
        // so FindPlaceActivity is never built.
        shadowOf(create).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("destinationName", "Atlantis").putExtra("newPlaceId", "place-atlantis"));
        shadowOf(create).clickMenuItem(R.id.action_doneButton);
        waitFor(() -> "The trip could not be created.".equals(snackbar(wrapper)));

        // No toast, an open activity and Alice's single bundled trip on the server show that the
        // refused trip left nothing behind.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertEquals(1, serverTrips().size());
    }
}
