/*
 * Tests the profile screen shown for another user's id, which is opened by an intent carrying
 * "userId" and counts as loaded once the fade-out overlay is gone. Helpers read text views, open
 * the toolbar overflow and search a view tree for a button by its label. The tests check the shown
 * fields and the screens that taps start, and the menu items that depend on whether a connection
 * exists. They also check that a first message sent from the dialog lands in a chat conversation
 * that the other user can read after signing in.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.layer.sdk.messaging.Conversation;
import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.LayerController;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.layer.MessagesActivity;
import com.minoto.tripr.models.Profile;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Another person's profile, its links, and the actions of its menu. */
public class OtherPersonsProfileActivityTest extends AppTestCase {

    /** Opens the profile as ConnectionsFragment does, once it has loaded. */
    private OtherPersonsProfileActivity open(String userId) {
        Intent intent = new Intent(TriprApplication.getBackend().getApplication(), OtherPersonsProfileActivity.class);
        intent.putExtra("userId", userId);
        OtherPersonsProfileActivity activity = Robolectric.buildActivity(OtherPersonsProfileActivity.class, intent).setup().get();
        // The overlay turning GONE is the only sign the test uses that the profile data has
        // arrived. Views read earlier would still hold their placeholder text.
        waitFor(() -> activity.findViewById(R.id.fadeOutLayer).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(OtherPersonsProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The toolbar's menu as the user finds it on opening the overflow. */
    private static Menu menu(OtherPersonsProfileActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.showOverflowMenu();
        // The condition is already true, so waitFor returns after one check. It sits between
        // showing the overflow and reading the menu, so item visibility is read only after that
        // check.
        waitFor(() -> true);
        return toolbar.getMenu();
    }

    private static Button button(View view, String label) {
        // Depth-first search that compares labels ignoring case, so a button shown in capitals
        // still matches. It returns the first match in child order, or null when none matches.
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void profileShowsThePersonAndOpensGalleryMapAndMutualFriend() {
        signIn("fb-alice");
        OtherPersonsProfileActivity activity = open("user-chloe");

        assertTrue(text(activity, R.id.nameOfUserTV).startsWith("Chloe Dubois, "));
        assertEquals("Lisbon, Portugal", text(activity, R.id.locationOfUserTV));
        assertEquals("Lisbon local, happy to show you around.", text(activity, R.id.textview_potmat_bio));
        assertEquals("Lisbon", text(activity, R.id.textview_potmat_crossover));
        assertEquals("1 mutual friend", text(activity, R.id.textview_potmat_connections));
        assertEquals("1 shared like", text(activity, R.id.textview_potmat_likes_title));
        // For this profile the work section is hidden rather than shown empty.
        assertEquals(View.GONE, activity.findViewById(R.id.potmat_work_layout).getVisibility());

        activity.findViewById(R.id.profilePicIV).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryViewPagerActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("user-chloe", gallery.getStringExtra("userId"));

        activity.findViewById(R.id.trips_wrapper).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripsMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("user-chloe", ((Profile) map.getSerializableExtra("profile")).userId);

        GridView mutual = (GridView) activity.findViewById(R.id.users_grid);
        // Clicks position 0 with no child view, so the listener must act on the position alone.
        // The first mutual friend is the expected id.
        mutual.performItemClick(null, 0, 0);
        Intent friend = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherPersonsProfileActivity.class.getName(), friend.getComponent().getClassName());
        assertEquals("user-ben", friend.getStringExtra("userId"));
    }

    @Test
    public void menuFollowsTheRelationAndDisconnectEndsTheConnection() {
        signIn("fb-alice");
        // For a user with no connection to the signed-in one, neither chat nor disconnect is
        // offered.
        Menu stranger = menu(open("user-hugo"));
        assertFalse(stranger.findItem(R.id.action_start_conversation).isVisible());
        assertFalse(stranger.findItem(R.id.action_disconnectUser).isVisible());

        OtherPersonsProfileActivity activity = open("user-chloe");
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.action_start_conversation).isVisible());
        assertTrue(menu.findItem(R.id.action_disconnectUser).isVisible());

        menu.performIdentifierAction(R.id.action_reportUser, 0);
        // No email app is registered in the test environment, so reporting ends in this toast
        // instead of a started activity.
        assertEquals(activity.getString(R.string.toast_no_email_app), ShadowToast.getTextOfLatestToast());

        menu.performIdentifierAction(R.id.action_disconnectUser, 0);
        AtomicReference<Profile> after = new AtomicReference<>();
        // Disconnecting finishes asynchronously, so the outer condition fetches the profile again
        // on each check until hasConnection turns false. Clearing the reference first makes the
        // inner wait hold for the fresh answer instead of returning on the previous one.
        waitFor(() -> {
            after.set(null);
            TriprApplication.getBackend().getProfile("user-chloe", (success, profile, error) -> after.set(profile));
            waitFor(() -> after.get() != null);
            return !after.get().hasConnection;
        });
    }

    @Test
    public void firstMessageStartsAConversationThatReachesTheOtherPerson() {
        signIn("fb-alice");
        OtherPersonsProfileActivity activity = open("user-ben");
        menu(activity).performIdentifierAction(R.id.action_start_conversation, 0);

        // The compose dialog may appear only after the menu action returns, so the test waits for
        // it before looking up the message field.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message_ET)).setText("Coffee in Lisbon?");
        // The send button is matched by the text of the same string resource the dialog uses,
        // found anywhere under the dialog's decor view.
        button(dialog.getWindow().getDecorView(), activity.getString(R.string.send_button)).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        Uri conversationId = next.getParcelableExtra("conversationId");
        assertNotNull(conversationId);

        // Ben's chat holds that conversation with Alice's first message.
        signIn("fb-ben");
        LayerController chat = TriprApplication.getLayerController();
        AtomicReference<String> login = new AtomicReference<>();
        // The second user must log in to chat before their conversations can be queried. The
        // callback's text only signals that login answered, whether it succeeded or failed.
        chat.login((success, error) -> login.set(success + " " + error));
        waitFor(() -> login.get() != null);
        AtomicReference<Conversation> found = new AtomicReference<>();
        chat.getConversationForParticipantId("user-alice", (success, conversation, error) -> found.set(conversation));
        // found is read right after the call with no wait, so this relies on the callback having
        // run before getConversationForParticipantId returns. Equal ids show that both users see
        // the one conversation.
        assertEquals(conversationId, found.get().getId());
        // The first part of the last message holds the typed text as bytes, which are decoded as
        // UTF-8 for the comparison.
        assertEquals("Coffee in Lisbon?", new String(found.get().getLastMessage().getParts().get(0).getData(),
                StandardCharsets.UTF_8));
    }
}
