/*
 * Feeds push intents to TriprGcmListenerService, and a chat push to LayerPushReceiver, then
 * inspects the notifications posted to the shadow NotificationManager. The screen a notification
 * opens is the last intent saved in its content PendingIntent. topActivityFrom makes the app look
 * foreground or background by setting the importance of its one running process. The tests expect
 * background pushes to open the screen of their type, pushes to be dropped in the foreground,
 * without extras or of an unknown type, and chat pushes to open their conversation. The last test
 * expects the registration service to store a device token that later reaches the server with a
 * request.
 */
package com.minoto.tripr.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.minoto.tripr.AppTestCase;
import com.minoto.tripr.activities.MatchActivity;
import com.minoto.tripr.activities.ReviewPotentialMatchActivity;
import com.minoto.tripr.activities.TripsActivity;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.layer.MessagesActivity;
import com.minoto.tripr.models.Connection;
import com.minoto.tripr.models.Match;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pushes become notifications opening the right screen; the device token is sent. */
public class NotificationsTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

    /** Puts an activity of this package on top (app in the foreground) or another one. */
    private void topActivityFrom(String packageName) {
        // The fake process carries this app's own package name and pid.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // Only this app's own package name gives foreground importance; any other name makes the
        // process cached, so the app reads as in the background.
        process.importance = packageName.equals(app.getPackageName())
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the shadow's process list with this one process.
        shadowOf(am).setProcesses(List.of(process));
    }

    private void push(String message, String extras) {
        Intent intent = new Intent(app, TriprGcmListenerService.class)
                .putExtra("from", "sender").putExtra("message", message);
        if (extras != null) {
            intent.putExtra("extras", extras);
        }
        // create followed by startCommand (flags 0, start id 1) hands the intent to the service as
        // a started command.
        Robolectric.buildService(TriprGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        // The tests index these in the order the pushes were sent.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The screen the notification opens (the last intent of its stack). */
    private static Intent opens(Notification n) {
        // A notification may open a back stack of activities; the last saved intent is the screen
        // on top.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    @Test
    public void pushInBackgroundOpensTheScreenOfItsType() {
        topActivityFrom("com.android.launcher");
        // a modern OS lists only the app's own task, even in the background
        ActivityManager.RunningTaskInfo ownTask = new ActivityManager.RunningTaskInfo();
        ownTask.topActivity = new ComponentName(app, TripsActivity.class);
        // The task list names TripsActivity on top while the process stays cached, and the pushes
        // are still expected to post notifications.
        shadowOf(am).setTasks(List.of(ownTask));
        push("Chloe is a new connection", "{\"type\":\"newConnectionNotification\",\"matchId\":\"user-chloe\","
                + "\"tripId\":\"trip-alice-lisbon\",\"other_tripId\":\"\"}");
        push("Ben is a friend going too", "{\"type\":\"friendNotification\",\"matchId\":\"user-ben\","
                + "\"tripId\":\"trip-alice-lisbon\",\"other_tripId\":\"trip-ben-lisbon\"}");
        push("Someone ticked you", "{\"type\":\"tickNotification\"}");

        List<Notification> shown = notifications();
        // Three pushes of known types give three notifications.
        assertEquals(3, shown.size());
        Intent match = opens(shown.get(0));
        assertEquals(MatchActivity.class.getName(), match.getComponent().getClassName());
        // The matchId of the push comes back as the connection's otherUserId.
        assertEquals("user-chloe", ((Connection) match.getSerializableExtra("Connection")).otherUserId);
        assertEquals("Chloe is a new connection", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent review = opens(shown.get(1));
        assertEquals(ReviewPotentialMatchActivity.class.getName(), review.getComponent().getClassName());
        // For a friend push, other_tripId is carried into the Match passed to the review screen.
        assertEquals("trip-ben-lisbon", ((Match) review.getSerializableExtra("specificMatch")).otherTripId);
        // A tick push opens the trips screen.
        assertEquals(TripsActivity.class.getName(), opens(shown.get(2)).getComponent().getClassName());
    }

    @Test
    public void pushIsDroppedInForegroundWithoutExtrasOrOfUnknownType() {
        // With the app in the foreground, even a known type is not shown.
        topActivityFrom("com.minoto.tripr");
        push("hidden", "{\"type\":\"tickNotification\"}");
        topActivityFrom("com.android.launcher");
        // null leaves out the "extras" key altogether.
        push("no extras", null);
        push("unknown", "{\"type\":\"holidayNotification\"}");
        // None of the three pushes above posted anything.
        assertTrue(notifications().isEmpty());

        // acceptUnknownNotification lets an unknown type through, and it then opens the trips
        // screen.
        push("accepted", "{\"type\":\"holidayNotification\",\"acceptUnknownNotification\":true}");
        assertEquals(1, notifications().size());
        assertEquals(TripsActivity.class.getName(), opens(notifications().get(0)).getComponent().getClassName());
    }

    @Test
    public void chatPushOpensItsConversation() {
        Uri conversation = Uri.parse("layer:///conversations/c-42");
        Intent push = new Intent("com.layer.sdk.PUSH").putExtra("layer-push-message", "Ben: hi!")
                .putExtra("layer-conversation-id", conversation);
        // The receiver is called directly with the chat push action, without a broadcast.
        new LayerPushReceiver().onReceive(app, push);

        Notification n = notifications().get(0);
        assertEquals("Ben: hi!", n.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = opens(n);
        assertEquals(MessagesActivity.class.getName(), opens.getComponent().getClassName());
        // The conversation Uri is passed on under "conversationId", the extra MessagesActivity is
        // opened with.
        assertEquals(conversation, opens.getParcelableExtra("conversationId"));
    }

    @Test
    public void deviceTokenIsSavedAfterLoginAndSentWithRequests() {
        signIn("fb-alice");
        // Sign-in is expected to start RegistrationIntentService; the test takes that
        // started-service intent and runs the service itself with handleIntent.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        // The registration must leave a device token with the backend.
        String token = TriprApplication.getBackend().getDeviceToken();
        assertNotNull(token);

        // A one-element array gives the lambda a flag it can set.
        boolean[] done = {false};
        TriprApplication.getBackend().getProfile((success, profile, error) -> done[0] = true);
        waitFor(() -> done[0]);
        // After a profile request the server holds the same token for the user, so the token went
        // out with the request.
        assertEquals(token, server.deviceToken("user-alice"));
    }
}
