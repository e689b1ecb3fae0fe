/*
 * Robolectric tests that drive EditProfileActivity through its photo grid, its photo-source
 * dialog, the bio field and the tag chips. Each test saves through the options menu and then reads
 * the stored profile back from the backend. The helpers open the screen for a signed-in user, lay
 * out the grid so its cells exist, tap the last grid cell and choose a source, and save and wait
 * for the activity to finish. Child screens (album selector, picture selector, gallery pick) are
 * run by hand, and their results go back to the caller through receiveResult, as Android would
 * deliver them.
 */
package com.minoto.tripr.activities;

import static com.minoto.tripr.activities.CommunityActivityTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.CurrentUser;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing bio, tags and photos (Facebook album, gallery upload), saved by updateProfile. */
public class EditProfileActivityTest extends AppTestCase {

    /**
     * Signs in first and only then builds and sets up the activity, so its creation runs with a
     * signed-in user.
     */
    private EditProfileActivity open() {
        signIn("fb-alice");
        return Robolectric.buildActivity(EditProfileActivity.class).setup().get();
    }

    /** The grid's cell at a position, after laying the grid out. */
    private static View cell(EditProfileActivity edit, int position) {
        GridView grid = (GridView) edit.findViewById(R.id.gridview);
        // A GridView has no child views until it is measured and laid out, and getChildAt would
        // return null without this. The grid gets exactly 480 px of width and at most 2000 px of
        // height.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 480, grid.getMeasuredHeight());
        return grid.getChildAt(position);
    }

    /** Taps the add slot (the grid's last cell) and picks one of "From Facebook", "Take photo", "Browse gallery". */
    private static Intent addPhotoFrom(EditProfileActivity edit, int choice) {
        GridView grid = (GridView) edit.findViewById(R.id.gridview);
        // The add slot is the adapter's last position. Alice starts with two photos, so the count
        // is 3 and the click lands on position 2.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, 0);
        // The returned intent is kept so the caller can later hand a result back with
        // receiveResult against that same request.
        return shadowOf(edit).getNextStartedActivityForResult().intent;
    }

    private static CurrentUser save(EditProfileActivity edit) {
        // The save is triggered through the menu handler, and the wait lasts until the activity
        // finishes. Only after that is the current user read back from the backend.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveProfile));
        waitFor(edit::isFinishing);
        return TriprApplication.getBackend().getCurrentUser();
    }

    @Test
    public void facebookAlbumPhotoBioAndTagsAreSaved() {
        EditProfileActivity edit = open();
        // The Facebook access token is set before the album and picture selectors are built from
        // the returned intents.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-alice"));
        Intent albumsIntent = addPhotoFrom(edit, 0);

        Activity albums = Robolectric.buildActivity(AlbumSelectorActivity.class, albumsIntent).setup().get();
        ListView albumList = (ListView) albums.findViewById(R.id.list_of_albums);
        // Alice has three albums. Tapping position 1 must start the picture selector for
        // "album-alice-summer".
        waitFor(() -> albumList.getAdapter().getCount() == 3);
        albumList.performItemClick(null, 1, 0);
        Intent picturesIntent = shadowOf(albums).getNextStartedActivityForResult().intent;
        assertEquals("album-alice-summer", picturesIntent.getStringExtra("albumID"));

        Activity pictures = Robolectric.buildActivity(PictureSelectorActivity.class, picturesIntent).setup().get();
        GridView pictureGrid = (GridView) pictures.findViewById(R.id.gridOfPictures);
        // Waits for the four pictures of that album, then taps the last one (position 3).
        waitFor(() -> pictureGrid.getAdapter().getCount() == 4);
        pictureGrid.performItemClick(null, 3, 0);
        ShadowActivity picked = shadowOf(pictures);
        // Results go back up the chain in order: first picture selector to album selector, then
        // album selector to the edit screen. The album selector's result only exists after it has
        // received the picture.
        shadowOf(albums).receiveResult(picturesIntent, picked.getResultCode(), picked.getResultIntent());
        shadowOf(edit).receiveResult(albumsIntent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());

        ((EditText) edit.findViewById(R.id.edittext_edit_profile_bio)).setText("Architect.\nFood lover.");
        // Each tap on a chip flips that tag. Afterwards beach should be on, museums off, and food
        // unchanged.
        withText(edit.findViewById(R.id.tags_wrapper), "beach").performClick();
        withText(edit.findViewById(R.id.tags_wrapper), "museums").performClick();
        CurrentUser saved = save(edit);

        assertEquals("Architect.\nFood lover.", saved.bio);
        // Two stored photos plus the Facebook one give 3, and the new photo is appended at index
        // 2.
        assertEquals(3, saved.photos.size());
        assertTrue(saved.photos.get(2).endsWith("/images/alice-food.png"));
        // Only these three tags are compared, and any others are ignored. Map.of rejects null
        // values, so a missing tag ends the test with an exception rather than an assertion
        // failure.
        assertEquals(Map.of("beach", true, "food", true, "museums", false),
                Map.of("beach", saved.tags.get("beach"), "food", saved.tags.get("food"), "museums", saved.tags.get("museums")));
    }

    @Test
    public void galleryPhotoIsUploadedAndSaved() throws Exception {
        EditProfileActivity edit = open();
        // Choice 2 is "Browse gallery", which must start a system ACTION_PICK request.
        Intent pick = addPhotoFrom(edit, 2);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File photo = File.createTempFile("gallery", ".png");
        // Writes a real 40×30 PNG, so the returned Uri points to an image that can be decoded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Four cells means two stored photos, the new one and the add slot. The next-to-last test
        // saves without this wait and keeps only the stored photos.
        waitFor(() -> ((GridView) edit.findViewById(R.id.gridview)).getAdapter().getCount() == 4);

        List<String> photos = save(edit).photos;
        assertEquals(3, photos.size());
        // An uploaded photo's URL contains "/pictures/", while the existing ones end in
        // "/images/…". The URL is also the failure message.
        assertTrue(photos.get(2), photos.get(2).contains("/pictures/"));
    }

    @Test
    public void deletingEveryPhotoKeepsTheFirstOnSave() {
        EditProfileActivity edit = open();
        // Each pass deletes whatever sits in cell 0. The grid is laid out again every time, so the
        // second pass removes the photo that moved up into that cell.
        for (int i = 0; i < 2; i++) {
            cell(edit, 0).findViewById(R.id.button).performClick();
            withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete").performClick();
        }
        // Only the add slot is left.
        assertEquals(1, ((GridView) edit.findViewById(R.id.gridview)).getAdapter().getCount());

        // The first save is refused with a dialog, and the activity stays open.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveProfile));
        assertFalse(edit.isFinishing());
        assertTrue(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Your profile needs at least one photo.") != null);

        // The second save goes through, and the stored list holds just the first original photo,
        // alice-1.png.
        List<String> photos = save(edit).photos;
        assertEquals(1, photos.size());
        assertTrue(photos.get(0).endsWith("/images/alice-1.png"));
    }
    @Test
    public void saveDuringAnUploadSendsOnlyTheStoredPhotos() throws Exception {
        EditProfileActivity edit = open();
        Intent pick = addPhotoFrom(edit, 2);
        File photo = File.createTempFile("gallery", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Saves right after the gallery result arrives, without waiting for the grid to grow. Only
        // file names are compared, so the list must be the two stored photos in their order.
        assertEquals(List.of("alice-1.png", "alice-2.png"),
                save(edit).photos.stream().map(url -> url.substring(url.lastIndexOf('/') + 1)).collect(Collectors.toList()));
    }

    @Test
    public void failedSaveKeepsTheAddSlot() {
        EditProfileActivity edit = open();
        // With the test server stopped the update cannot succeed, so the test waits for the
        // progress dialog to close.
        server.stop();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveProfile));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(edit.isFinishing());
        // Three cells, two photos plus the add slot, show the failed save leaves the add slot in
        // place.
        assertEquals(3, ((GridView) edit.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void userWithoutPhotosIsAskedForOneOnEverySave() {
        signIn("fb-alice");
        HashMap<String, String> noPhotos = new HashMap<>();
        // An empty photoUrls value clears Alice's photos on the backend before the screen is
        // built.
        noPhotos.put("photoUrls", "");
        AtomicBoolean cleared = new AtomicBoolean();
        TriprApplication.getBackend().updateProfile(noPhotos, (success, error) -> cleared.set(success));
        waitFor(cleared::get);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        // Two saves in a row are both refused, and the grid keeps only its add slot each time.
        for (int i = 0; i < 2; i++) {
            edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveProfile));
            assertFalse(edit.isFinishing());
            assertEquals(1, ((GridView) edit.findViewById(R.id.gridview)).getAdapter().getCount());
        }
    }
    @Test
    public void failedAlbumRequestStopsTheSpinnerAndSaysSo() {
        signIn("fb-alice");
        AccessToken.setCurrentAccessToken(new AccessToken("fb-alice"));
        // "album-gone" is an album id the backend does not know, so the picture request fails.
        Activity pictures = Robolectric.buildActivity(PictureSelectorActivity.class,
                new Intent().putExtra("albumID", "album-gone")).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(pictures.getString(R.string.toast_check_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(((ProgressWheel) pictures.findViewById(R.id.progress_wheel_trending)).isSpinning());
    }
}
