/*
 * Drives the match screen for a real connection fetched from the test backend, then checks the two
 * ways out of it. openAliceChloeMatch signs in, looks up the connection and builds the activity
 * with it as the "Connection" extra, so both tests start from the same resumed screen. One test
 * checks the shown fields and that chatting starts the message screen on the connection's
 * conversation. The other checks that the later button closes the screen with nothing started.
 */
package com.minoto.tripr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.layer.MessagesActivity;
import com.minoto.tripr.models.Connection;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The "it's a match" screen of a connection opens its chat or closes. */
public class MatchActivityTest extends AppTestCase {

    /** Alice's connection with Chloe, a Lisbon local, as the backend describes it. */
    private MatchActivity openAliceChloeMatch() {
        signIn("fb-alice");
        AtomicReference<Connection> found = new AtomicReference<>();
        // The lookup passes a Connection naming the other user and the trip. The callback stores
        // whatever connection comes back, and the next line waits until it is non-null.
        TriprApplication.getBackend().getSpecificConnection(new Connection("user-chloe", "trip-alice-lisbon", ""),
                (success, connection, error) -> found.set(connection));
        waitFor(() -> found.get() != null);
        Intent intent = new Intent(TriprApplication.getBackend().getApplication(), MatchActivity.class);
        intent.putExtra("Connection", found.get());
        // setup drives the activity through creation to resumed, so its views are filled before
        // the tests read them.
        return Robolectric.buildActivity(MatchActivity.class, intent).setup().get();
    }

    private static String text(MatchActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void chatNowOpensTheConnectionsConversation() {
        MatchActivity activity = openAliceChloeMatch();
        assertEquals("Chloe", text(activity, R.id.other_user_name));
        assertEquals("Lisbon", text(activity, R.id.overlap_place_name));
        assertEquals(activity.getString(R.string.text_match_female), text(activity, R.id.other_user_gender));
        assertEquals(activity.getString(R.string.text_match_local), text(activity, R.id.match_type_text_view));

        activity.findViewById(R.id.chat_now_button).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        // Read after the click, so the check covers the id the screen holds at that point. It must
        // be non-empty for the URI below to name a conversation.
        String conversationId = activity.connection.layerConversationId;
        assertTrue(conversationId.length() > 0);
        // The extra is a URI made of the conversations prefix followed by the connection's
        // conversation id.
        assertEquals("layer:///conversations/" + conversationId,
                next.getParcelableExtra("conversationId").toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterClosesWithoutOpeningChat() {
        MatchActivity activity = openAliceChloeMatch();

        activity.findViewById(R.id.chat_later_button).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
