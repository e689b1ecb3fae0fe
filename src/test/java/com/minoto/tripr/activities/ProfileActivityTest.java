/*
 * Tests the signed-in user's own profile screen and the photo gallery it opens. The first test
 * reads the fields of a full profile, follows the picture to the gallery and the menu to the
 * editor. It then saves a new bio through the backend, and pauses and resumes the same controller
 * so the screen shows it. The second test does the same for a sparse profile whose sections start
 * hidden. It also checks the gallery for another user, which loads from the backend, and for an
 * unknown user, which closes with a toast.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The own profile shows the stored user, opens the gallery and the editor. */
public class ProfileActivityTest extends AppTestCase {

    private static String text(ProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int pages(GalleryViewPagerActivity gallery) {
        // The page count comes from the pager's adapter, one page per photo.
        return ((ViewPager) gallery.findViewById(R.id.gallery_view_pager)).getAdapter().getCount();
    }

    @Test
    public void showsProfileOpensGalleryAndEditorAndRefreshesOnReturn() {
        signIn("fb-alice");
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();

        assertTrue(text(profile, R.id.nameOfUserTV).startsWith("Alice, "));
        assertEquals("Paris, France", text(profile, R.id.locationOfUserTV));
        assertEquals("Architect who travels for the food.", text(profile, R.id.bioOfUserTV));
        assertEquals("Atelier Nord", text(profile, R.id.workOfUserTV));
        assertEquals("14 trips", text(profile, R.id.trips_text));
        // Tags are joined with ", ". Comparing them as sets makes the check independent of their
        // order.
        assertEquals(Set.of("food", "museums"), Set.of(text(profile, R.id.textview_tags).split(", ")));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.verifiedBadgeIV).getVisibility());

        profile.findViewById(R.id.profilePicIV).performClick();
        Intent galleryIntent = shadowOf(profile).getNextStartedActivity();
        assertEquals("user-alice", galleryIntent.getStringExtra("userId"));
        // The gallery is built from the very intent the profile started, so it loads the user
        // named by that intent's "userId" extra.
        GalleryViewPagerActivity gallery = Robolectric.buildActivity(GalleryViewPagerActivity.class, galleryIntent).setup().get();
        // The signed-in user has two photos, so the pager holds two pages.
        assertEquals(2, pages(gallery));

        // A fake menu item carrying only the id is passed straight to onOptionsItemSelected, so
        // the toolbar is not needed.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_editProfile));
        assertEquals(EditProfileActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // the editor saves through updateProfile; coming back shows the saved bio
        HashMap<String, String> edit = new HashMap<>();
        edit.put("bio", "Back from Lisbon.");
        boolean[] saved = {false};
        // The save goes through updateProfile directly, as the editor does, so the screen's
        // refresh is tested without driving the editor's views.
        TriprApplication.getBackend().updateProfile(edit, (success, error) -> saved[0] = success);
        waitFor(() -> saved[0]);
        // Pausing and resuming the existing controller, instead of building a new activity, shows
        // that the screen reloads the stored profile when it resumes.
        controller.pause().resume();
        assertEquals("Back from Lisbon.", text(profile, R.id.bioOfUserTV));
    }

    @Test
    public void hidesEmptySectionsAndGalleryOfOthersComesFromBackend() {
        signIn("fb-greta");
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        // Each of these sections is GONE for a user who has filled none of them.
        for (int id : new int[]{R.id.profile_bio_layout, R.id.profile_work_layout, R.id.profile_education_layout, R.id.tags_layout}) {
            assertEquals(View.GONE, profile.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, profile.findViewById(R.id.verifiedBadgeIV).getVisibility());

        // a bio and tags added in the editor show on return
        HashMap<String, String> edit = new HashMap<>();
        edit.put("bio", "New in town.");
        edit.put("tags", "food");
        boolean[] saved = {false};
        TriprApplication.getBackend().updateProfile(edit, (success, error) -> saved[0] = success);
        // The callback sets the flag only on success, so a failed save leaves the wait unmet.
        waitFor(() -> saved[0]);
        controller.pause().resume();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_bio_layout).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tags_layout).getVisibility());

        GalleryViewPagerActivity ben = Robolectric.buildActivity(GalleryViewPagerActivity.class,
                new Intent().putExtra("userId", "user-ben")).setup().get();
        // Another user's photos arrive asynchronously, so the test waits for the page count
        // instead of asserting it at once.
        waitFor(() -> pages(ben) == 1);

        GalleryViewPagerActivity nobody = Robolectric.buildActivity(GalleryViewPagerActivity.class,
                new Intent().putExtra("userId", "user-nobody")).setup().get();
        // For an id the backend does not know, the gallery finishes itself and shows this toast.
        waitFor(nobody::isFinishing);
        assertEquals("Could not load the photos", ShadowToast.getTextOfLatestToast());
    }
}
