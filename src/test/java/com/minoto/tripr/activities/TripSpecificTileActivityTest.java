/*
 * Drives TripSpecificTileActivity under Robolectric against the backend signed in through
 * AppTestCase. Each test fetches the trips with getTrips, picks one by tripId or builds the
 * hometown trip, and launches the activity with it as the serializable "trip" extra. Assertions
 * then read header views, click grid items and tabs, and inspect the intents the activity starts
 * or the contents ShareDialog records. Tab pages are read only after selectTab lays out the decor
 * view, and asynchronous answers are awaited with waitFor, so a sign-in must come before any
 * opening.
 */
package com.minoto.tripr.activities;

import static com.minoto.tripr.activities.CommunityActivityTest.bodies;
import static com.minoto.tripr.activities.CommunityActivityTest.row;
import static com.minoto.tripr.activities.CommunityActivityTest.writeInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.SmallProfile;
import com.minoto.tripr.models.Trip;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A trip's header and its Connections, Tips and Friends tabs; sharing the trip image.
 * Native graphics: the share image is drawn at fixed positions that a device clips.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripSpecificTileActivityTest extends AppTestCase {

    /** Opens the tile as TripsListAdapter does, with a trip from getTrips (or the hometown tile). */
    private Activity open(String tripId) {
        // setup() runs create, start, resume and visible, so the returned activity has already
        // asked for its data; callers still wait for the answers.
        return tile(tripId).setup().get();
    }

    /**
     * Returns the controller without starting it so a test can drive the lifecycle itself, as the
     * test that leaves early does with pause, stop and destroy.
     */
    private ActivityController<TripSpecificTileActivity> tile(String tripId) {
        AtomicReference<List<Trip>> trips = new AtomicReference<>();
        TriprApplication.getBackend().getTrips((success, list, error) -> trips.set(list));
        // getTrips answers through a callback, so the list is polled until set; a null tripId
        // skips the lookup but still waits for the list.
        waitFor(() -> trips.get() != null);
        // findFirst().get() throws NoSuchElementException when no trip has that id, so an unknown
        // id fails the test at once instead of opening an empty tile.
        Trip trip = tripId == null ? new Trip(Trip.DefaultType.hometown)
                : trips.get().stream().filter(t -> tripId.equals(t.tripId)).findFirst().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripSpecificTileActivity.class).putExtra("trip", trip);
        return Robolectric.buildActivity(TripSpecificTileActivity.class, intent);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void selectTab(Activity a, int index) {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(index).performClick();
        View decor = a.getWindow().getDecorView();
        // A fixed 480 by 800 measure and layout pass places the newly selected page, so later
        // findViewById and text reads see the tab's content.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    @Test
    public void tripShowsHeaderConnectionsFriendsAndSharesItsImage() {
        // Registered before the tile opens so that any package manager check the activity makes
        // while setting up its share buttons already sees this package.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        signIn("fb-alice");
        Activity tile = open("trip-alice-lisbon");

        assertEquals("Lisbon", text(tile, R.id.title));
        assertEquals("10", text(tile, R.id.from_day));
        assertEquals("20", text(tile, R.id.to_day));
        // The Connections label is awaited before the grid is read, so the adapter count below is
        // taken after the data has arrived.
        waitFor(() -> text(tile, R.id.connectionsTV).equals("Connections"));
        GridView connections = (GridView) tile.findViewById(R.id.connections_grid);
        assertEquals(1, connections.getAdapter().getCount());
        connections.performItemClick(null, 0, 0);
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous one.
        assertEquals("user-chloe", shadowOf(tile).getNextStartedActivity().getStringExtra("userId"));

        // Counting first lets the test pick its own entry from ShareDialog's static list, which
        // may still hold contents from earlier tests.
        int sharedBefore = ShareDialog.getSharedContents().size();
        // Picasso delivers the photo after a delayed batch message, so let the clock run
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The click is repeated on each pass, and the loop ends as soon as the list grows past
            // sharedBefore, so get(sharedBefore) below is the first content this tile shared.
            tile.findViewById(R.id.share_facebook_button).performClick();
            return ShareDialog.getSharedContents().size() > sharedBefore;
        });
        SharePhotoContent shared = (SharePhotoContent) ShareDialog.getSharedContents().get(sharedBefore);
        // The exact width of 64 is checked on the first photo, which depends on the native
        // graphics mode set on the class.
        assertEquals(64, shared.getPhotos().get(0).getBitmap().getWidth());
        assertEquals(View.GONE, tile.findViewById(R.id.share_instagram_button).getVisibility());

        selectTab(tile, 2);
        // The friends views exist only once the Friends page is built, so the null check guards
        // the text read that follows.
        waitFor(() -> tile.findViewById(R.id.local_friends_text_view) != null
                && text(tile, R.id.local_friends_text_view).equals("No friends live here"));
        assertEquals("1 friend has been here", text(tile, R.id.friends_visited_text_view));
    }

    @Test
    public void leavingBeforeTheTabsHaveTheirAnswersIsQuiet() {
        signIn("fb-alice");
        // The controller is kept so the lifecycle can be ended by hand while requests are still
        // pending.
        ActivityController<TripSpecificTileActivity> controller = tile("trip-alice-lisbon").setup();
        Activity tile = controller.get();
        waitFor(() -> text(tile, R.id.connectionsTV).equals("Connections"));

        // Friends asks for its two lists, Connections again for the trip; the user leaves at once
        ViewPager pages = (ViewPager) tile.findViewById(R.id.viewpager);
        // Passing false turns off the scroll animation, so both page switches happen at once,
        // before any answer arrives.
        pages.setCurrentItem(2, false);
        pages.setCurrentItem(0, false);
        // The activity is destroyed while those requests are still out, so their callbacks land on
        // a destroyed activity.
        controller.pause().stop().destroy();
        // the answer to a later request comes after theirs
        AtomicReference<List<SmallProfile>> later = new AtomicReference<>();
        TriprApplication.getBackend().getFriendsWhoAreLocalsInPlace("place-lisbon", (success, friends, error) -> later.set(friends));
        // No assertion follows: the test passes if waiting for this later answer, which comes
        // after the pending ones, raises nothing from their callbacks.
        waitFor(() -> later.get() != null);
    }

    @Test
    public void tipsForThePlaceAreReadAddedAndDeleted() {
        signIn("fb-alice");
        Activity tile = open("trip-alice-lisbon");
        selectTab(tile, 1);
        ListView tips = (ListView) tile.findViewById(R.id.community_posts_list_view);
        // The wait ends only when exactly the one seeded tip is listed, in this order and with
        // this text.
        waitFor(() -> bodies(tips).equals(List.of("Where is the best pastel de nata in Lisbon?")));

        tile.findViewById(R.id.add_post_button).performClick();
        writeInDialog("Time Out Market for lunch.", "Post");
        waitFor(() -> bodies(tips).size() == 2);
        assertTrue(bodies(tips).contains("Time Out Market for lunch."));

        row(tips, "Time Out Market for lunch.").findViewById(R.id.more_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(() -> bodies(tips).size() == 1);
    }

    @Test
    public void hometownTileHasNoDatesNorSharingAndListsHometownConnections() {
        signIn("fb-chloe");
        // A null id builds a new hometown Trip instead of taking one from the list; the title
        // check needs fb-chloe's hometown to be Lisbon.
        Activity tile = open(null);

        assertEquals("Lisbon", text(tile, R.id.title));
        assertEquals(View.VISIBLE, tile.findViewById(R.id.home_icon).getVisibility());
        assertEquals(View.GONE, tile.findViewById(R.id.from_day).getVisibility());
        assertEquals(View.GONE, tile.findViewById(R.id.extras_wrapper).getVisibility());
        assertEquals("Connections", text(tile, R.id.connectionsTV));
        GridView connections = (GridView) tile.findViewById(R.id.connections_grid);
        connections.performItemClick(null, 0, 0);
        // In the hometown grid fb-chloe sees user-alice, the reverse of the trip test where
        // fb-alice sees user-chloe.
        assertEquals("user-alice", shadowOf(tile).getNextStartedActivity().getStringExtra("userId"));
    }
}
