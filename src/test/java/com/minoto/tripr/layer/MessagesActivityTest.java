/*
 * Drives MessagesActivity for the chat conversation of a real connection. The conversation Uri
 * comes from the backend's connection lookup, turned into a Uri by LayerController, and is passed
 * in the "conversationId" extra. Rows are read straight from the list adapter as "sender: text".
 * One test sends as one user and then signs in as the other to see the message arrive and be
 * marked read. The other two tests expect the screen to finish with the conversation error toast
 * when chat login can't get an identity or when the conversation is unknown or absent.
 */
package com.minoto.tripr.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.LayerController;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The chat of a conversation: login, messages shown, sending, read marks. */
public class MessagesActivityTest extends AppTestCase {

    /** The Uri of the chat conversation of Alice's connection with Chloe, as MatchActivity makes it. */
    private Uri aliceChloeConversation() {
        // Holds the connection the callback reports, so the wait below can poll for it.
        AtomicReference<Connection> found = new AtomicReference<>();
        // The lookup is keyed by Chloe's user id and the trip id; the third argument is left
        // empty.
        TriprApplication.getBackend().getSpecificConnection(new Connection("user-chloe", "trip-alice-lisbon", ""),
                (success, connection, error) -> found.set(connection));
        // A lookup that reports a null connection never satisfies this wait.
        waitFor(() -> found.get() != null);
        return LayerController.getConversationUri(found.get().layerConversationId);
    }

    private static ActivityController<MessagesActivity> open(Uri conversationId) {
        Intent intent = new Intent(TriprApplication.getBackend().getApplication(), MessagesActivity.class);
        intent.putExtra("conversationId", conversationId);
        // setup takes the activity through create, start and resume, so its startup work has begun
        // when the controller is returned.
        return Robolectric.buildActivity(MessagesActivity.class, intent).setup();
    }

    /** The rows the list shows, as "sender: text". */
    private static List<String> rows(MessagesActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.messages_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row for each
            // position, so rows can be read without the list being laid out.
            android.view.View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.messages_row_sender)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.messages_row_text)).getText());
        }
        return rows;
    }

    @Test
    public void sentMessageReachesTheOtherParticipantWhoReadsIt() {
        signIn("fb-alice");
        Uri conversation = aliceChloeConversation();
        ActivityController<MessagesActivity> aliceScreen = open(conversation);
        MessagesActivity alice = aliceScreen.get();
        // An enabled send button is the sign that the screen is ready to send.
        waitFor(() -> alice.findViewById(R.id.messages_send_button).isEnabled());
        assertTrue(TriprApplication.getLayerController().isLoggedIn());
        assertEquals("Chloe", alice.getSupportActionBar().getTitle().toString());
        // The conversation starts with no messages.
        assertEquals(0, rows(alice).size());

        TextView box = (TextView) alice.findViewById(R.id.messages_text_ET);
        box.setText("Tram 28 tomorrow?");
        alice.findViewById(R.id.messages_send_button).performClick();
        // The sender's own message is shown under "You" and appears at once after the click, with
        // no wait.
        assertEquals(List.of("You: Tram 28 tomorrow?"), rows(alice));
        assertEquals("", box.getText().toString());
        // Alice's screen is torn down before the signed-in user changes.
        aliceScreen.pause().stop().destroy();

        // Chloe's chat login finds the message unread; her screen shows it and marks it read.
        signIn("fb-chloe");
        LayerController chat = TriprApplication.getLayerController();
        AtomicReference<String> login = new AtomicReference<>();
        // Success and error are joined into one string so that a single assertion checks both:
        // "true null" is a success with no error.
        chat.login((success, error) -> login.set(success + " " + error));
        waitFor(() -> login.get() != null);
        assertEquals("true null", login.get());
        // Exactly one conversation is unread for Chloe: the one holding Alice's message.
        assertEquals(1, (int) chat.numberOfUnreadConversations());

        MessagesActivity chloe = open(conversation).get();
        // On the receiving side the sender shows by name instead of "You".
        waitFor(() -> rows(chloe).equals(List.of("Alice: Tram 28 tomorrow?")));
        assertEquals("Alice", chloe.getSupportActionBar().getTitle().toString());
        // Opening the conversation is what marks it read, taking the unread count down to zero.
        waitFor(() -> chat.numberOfUnreadConversations() == 0);
    }

    @Test
    public void chatLoginFailsWhenTheIdentityServiceIsDown() {
        signIn("fb-alice");
        Uri conversation = aliceChloeConversation();
        // nothing listens there: the identity token can't be had
        System.setProperty("tripr.chat.auth.url", "http://127.0.0.1:1/identity");
        MessagesActivity chat = open(conversation).get();
        // The screen closes itself once login fails, and the toast says the conversation could not
        // be opened.
        waitFor(chat::isFinishing);
        assertEquals(chat.getString(R.string.toast_messages_conv_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownOrMissingConversationClosesTheScreen() {
        signIn("fb-alice");
        // A random UUID names no existing conversation.
        MessagesActivity unknown = open(LayerController.getConversationUri(UUID.randomUUID().toString())).get();
        waitFor(unknown::isFinishing);
        assertEquals(unknown.getString(R.string.toast_messages_conv_error), ShadowToast.getTextOfLatestToast());

        // With no conversation extra at all, the screen is already finishing right after setup, so
        // no wait is needed.
        MessagesActivity missing = open(null).get();
        assertTrue(missing.isFinishing());
    }
}
