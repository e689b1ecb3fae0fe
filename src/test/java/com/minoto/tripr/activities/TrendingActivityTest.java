/*
 * Tests the trending screen, whose two tabs list places and events from the backend. Setup opens
 * it signed in and waits for both lists to fill. row binds a single row through the adapter the
 * way the list would, and tapToCreate and save follow a tapped row into trip creation and back
 * with the saved trip. The tests check that a place and an event prefill the new trip, and that
 * the date filter empties both tabs, also after the activity is recreated.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.models.Trip;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Trending places and events, filtered by dates, each opening a prefilled new trip. */
public class TrendingActivityTest extends AppTestCase {

    /**
     * Kept so the filter test can recreate the activity. activity is then replaced with the new
     * instance.
     */
    private ActivityController<TrendingActivity> controller;
    private TrendingActivity activity;
    private RecyclerView places;
    private RecyclerView events;

    /** Both tabs download when the screen opens: three places and one event have trips. */
    @Before
    public void openTrending() {
        signIn("fb-alice");
        controller = Robolectric.buildActivity(TrendingActivity.class).setup();
        activity = controller.get();
        places = tab(0, 3);
        events = tab(1, 1);
    }

    /** The list of the Places (0) or Events (1) tab once it holds that many items. */
    private RecyclerView tab(int index, int items) {
        // The fragment's position in the manager's list is taken as the tab index. The list is
        // looked up in that fragment's own view, so the view must already be created.
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().getFragments().get(index)
                .getView().findViewById(R.id.trending_list);
        // Waiting for the exact count also covers waiting for an empty result when items is 0.
        waitFor(() -> list.getAdapter().getItemCount() == items);
        return list;
    }

    /** Binds one row as the list does and returns its view. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creating and binding a holder directly gives a row view without laying out the list, so
        // rows that would be off screen can be read too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Opens CreateTripActivity with the tapped row's intent. */
    private CreateTripActivity tapToCreate(View row) {
        row.performClick();
        // The row's click starts CreateTripActivity, and its intent is then used to build that
        // activity so its prefilled fields can be read.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateTripActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CreateTripActivity.class, intent).setup().get();
    }

    private static Trip save(CreateTripActivity create) {
        shadowOf(create).clickMenuItem(R.id.action_doneButton);
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The saved trip comes back in the result intent under "tripObject".
        return (Trip) shadowOf(create).getResultIntent().getSerializableExtra("tripObject");
    }

    @Test
    public void trendingPlaceOpensANewTripThere() {
        View lisbon = row(places, 0);
        // The rank is shown one-based, so position 0 reads "1".
        assertEquals("1", text(lisbon, R.id.textview_trending_pos));
        assertEquals("Lisbon", text(lisbon, R.id.textview_trending_title));
        assertEquals("Lisbon, Portugal", text(lisbon, R.id.textview_trending_subtitle));
        assertEquals("Barcelona", text(row(places, 1), R.id.textview_trending_title));

        CreateTripActivity create = tapToCreate(lisbon);
        assertEquals("Lisbon", text(create, R.id.where_button));
        assertEquals("Lisbon, Portugal", create.trip.placeAddress);
        assertEquals(38.7223, create.trip.latitude, 1e-6);
        assertTrue(create.trip.placePhotoUrl.endsWith("/lisbon.png"));

        Trip saved = save(create);
        assertEquals("place-lisbon", saved.placeId);
        // A place carries no dates, so the trip starts today. Comparing formatted strings ignores
        // the time of day.
        assertEquals(Helper.stringFromDate(new java.util.Date()), Helper.stringFromDate(saved.tripStartDate));
    }

    @Test
    public void trendingEventOpensANewTripOnItsDates() {
        View festival = row(events, 0);
        assertEquals("Barcelona Sound Festival", text(festival, R.id.textview_trending_title));

        CreateTripActivity create = tapToCreate(festival);
        // The event's days, 3 to 5, fill the trip's date range, and the saved end date is the
        // event's last day.
        assertEquals("3", text(create, R.id.from_day_text_view));
        assertEquals("5", text(create, R.id.to_day_text_view));
        Trip saved = save(create);
        assertEquals("event-bcn-sound", saved.eventId);
        assertEquals("2030-09-05", Helper.stringFromDate(saved.tripEndDate));
    }

    @Test
    public void filterAsksForTripsInTheChosenRange() {
        View filter = activity.findViewById(R.id.filter_wrapper);
        shadowOf(activity).clickMenuItem(R.id.action_filterEdit);
        assertEquals(View.VISIBLE, filter.getVisibility());

        // The default range is this week, when nobody travels.
        activity.findViewById(R.id.apply_filter_button).performClick();
        assertEquals(View.GONE, filter.getVisibility());
        // Both tabs were fetched again for the range and now hold zero items.
        tab(0, 0);
        tab(1, 0);

        // after a restart, such as a rotation, the filter reaches the tabs that the pager shows
        activity = controller.recreate().get();
        tab(0, 3);
        activity.findViewById(R.id.apply_filter_button).performClick();
        tab(0, 0);
        tab(1, 0);
    }
}
