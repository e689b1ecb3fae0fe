/*
 * Handles incoming GCM messages. onMessageReceived requires a message string and a non-empty JSON
 * extras string, and only passes them to showNotificationInBackground when this process is not in
 * the foreground. That method reads the notification type and picks the activity to open. For two
 * types it also attaches a Match or Connection built from matchId, tripId and other_tripId. It
 * then wraps the intent with its parent back stack and posts the notification. A static counter,
 * shared by every call, supplies both the request code and the notification id.
 */
package com.minoto.tripr.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.minoto.tripr.R;
import com.minoto.tripr.activities.MatchActivity;
import com.minoto.tripr.activities.ReviewPotentialMatchActivity;
import com.minoto.tripr.activities.TripsActivity;
import com.minoto.tripr.models.Connection;
import com.minoto.tripr.models.JavaJson;
import com.minoto.tripr.models.Match;
import com.minoto.tripr.models.NotificationType;

/**
 * Turns GCM messages into system notifications, but only while the app is not in the foreground.
 */
public class TriprGcmListenerService extends GcmListenerService {

    private static final String TAG = TriprGcmListenerService.class.getSimpleName();

    /**
     * This serves as both the PendingIntent request code and the notification id, so within one
     * process each message gets its own notification and its own intent extras.
     */
    private static int notificationCount = 0;

    @Override
    @Deprecated
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String encodedExtras = data.getString("extras");
        if (message == null) {
            Log.e(TAG, "onMessageReceived: message is null");
            return;
        }
        if (encodedExtras == null) {
            Log.e(TAG, "onMessageReceived: extras is null");
            return;
        }
        // The extras string is parsed as JSON here. An empty result stops processing, just like a
        // missing string does.
        JavaJson extras = new JavaJson(encodedExtras);
        if (extras.isEmpty()) {
            Log.e(TAG, "onMessageReceived: extras is empty");
            return;
        }
        // Looks at this app's process; while it is in the foreground (one of its activities is
        // visible) the message is ignored because the app is already visible.
        ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcess);
        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            // app is in foreground, DO NOT show notification
        } else {
            showNotificationInBackground(message, extras);
        }
    }

    private void showNotificationInBackground(String message, JavaJson extras) {
        NotificationType type;
        // The type is the one key every message needs. A null value ends processing with only a
        // log entry.
        String encodedType = extras.get("type").asString();
        if (encodedType == null) {
            Log.e(TAG, "showNotificationInBackground error: type is null");
            return;
        } else {
            type = NotificationType.create(encodedType);
            if (type == NotificationType.unknown) {
                Log.e(TAG, "showNotificationInBackground error: type is invalid: " + encodedType);
                // An unrecognised type is normally dropped. When the extras set
                // acceptUnknownNotification, it is let through, matches no case below, and reaches
                // the default branch, which opens TripsActivity.
                if (!extras.get("acceptUnknownNotification").asBooleanValue()) {
                    return;
                }
            }
        }
        Intent resultIntent;
        switch (type) {
            // Most types just open TripsActivity. Only friendNotification and
            // newConnectionNotification add data to the intent.
            case tickNotification:
                resultIntent = new Intent(this, TripsActivity.class);
                break;
            case friendNotification:
                resultIntent = new Intent(this, ReviewPotentialMatchActivity.class);
                String matchId = extras.get("matchId").asStringValue();
                String tripId = extras.get("tripId").asStringValue();
                String otherTripId = extras.get("other_tripId").asStringValue();
                // The three ids become a Match, sent under "specificMatch" so the review screen
                // can show that one potential match.
                Match match = new Match(matchId, tripId, otherTripId);
                resultIntent.putExtra("specificMatch", match);
                break;
            case tripReminderNotification:
                resultIntent = new Intent(this, TripsActivity.class);
                break;
            case massNotification:
                resultIntent = new Intent(this, TripsActivity.class);
                break;
            case postReplyNotification:
                resultIntent = new Intent(this, TripsActivity.class);
                break;
            case nudgeNotification:
                resultIntent = new Intent(this, TripsActivity.class);
                break;
            case peopleToReviewNotification:
                resultIntent = new Intent(this, TripsActivity.class);
                break;
            case newConnectionNotification:
                resultIntent = new Intent(this, MatchActivity.class);
                // This reads the same three keys as friendNotification, but wraps them in a
                // Connection sent under "Connection" to MatchActivity.
                Connection connection = new Connection(
                        extras.get("matchId").asStringValue(),
                        extras.get("tripId").asStringValue(),
                        extras.get("other_tripId").asStringValue());
                resultIntent.putExtra("Connection", connection);
                break;
            default:
                resultIntent = new Intent(this, TripsActivity.class);
                break;
        }
        
        // CLEAR_TOP means that if the target activity is already in the task, the activities above
        // it are closed and that instance is reused, instead of a new copy being stacked.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the counter as the request code with FLAG_UPDATE_CURRENT gives each notification a
        // separate PendingIntent. Without it, a newer message would overwrite the extras of an
        // older one still on screen.
        PendingIntent pendingIntent = TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(resultIntent)
                .getPendingIntent(notificationCount, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_icon_new_small)
                        .setContentTitle("Tripr")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setColor(0xff4296f0)
                        .setLights(getResources().getColor(R.color.blue), 100, 1900)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                        .setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(notificationCount, mBuilder.build());
        // The counter goes up only after a notification is posted, so dropped messages do not use
        // up an id.
        ++notificationCount;
    }
}
