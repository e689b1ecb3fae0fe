/*
 * Turns Layer push broadcasts into system notifications. A boot-completed broadcast is only
 * logged. Any other broadcast must carry both the message text and a conversation Uri in its
 * extras, or it is dropped with a log entry. The notification opens MessagesActivity for that
 * conversation on top of its parent back stack. A static counter shared by every broadcast gives
 * each PendingIntent its own request code.
 */
package com.minoto.tripr.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.minoto.tripr.R;
import com.minoto.tripr.layer.MessagesActivity;

public class LayerPushReceiver extends BroadcastReceiver {
    private static final String TAG = LayerPushReceiver.class.getSimpleName();

    //REQUEST IDS
    public static final int NEW_MESSAGE_KEY = 13214;

    /**
     * This is the request code for the next PendingIntent. It goes up after each notification, so
     * each conversation's intent keeps its own extras. It is static, so it starts again at zero in
     * a new process.
     */
    private static int notificationCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.e(TAG, "onReceive: intent action is boot completed");
        } else {
            Bundle bundle = intent.getExtras();
            String message = null;
            Uri conversationId = null;
            if (bundle.containsKey("layer-push-message")) {
                message = bundle.getString("layer-push-message");
            }
            if (message == null) {
                Log.e(TAG, "onReceive: layer-push-message not set");
                return;
            }
            if (bundle.containsKey("layer-conversation-id")) {
                // The conversation id arrives as a Parcelable Uri, and the same Uri is passed on
                // to MessagesActivity and later used as the notification tag.
                conversationId = bundle.getParcelable("layer-conversation-id");
            }
            if (conversationId == null) {
                Log.e(TAG, "onReceive: layer-conversation-id not set");
                return;
            }

            Intent resultIntent = new Intent(context, MessagesActivity.class);
            resultIntent.putExtra("conversationId", conversationId);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Building the stack with the parent chain means Back from MessagesActivity goes to
            // its declared parent activity, not out of the app.
            PendingIntent pendingIntent = TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(resultIntent)
                    .getPendingIntent(notificationCount, PendingIntent.FLAG_UPDATE_CURRENT);
            // This points the notification sound at a raw resource bundled in this package, using
            // an android.resource URI built from the package name and resource id.
            Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.facebook);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.app_icon_new_small)
                            .setContentTitle("Tripr")
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setColor(0xff4296f0)
                            .setLights(context.getResources().getColor(R.color.blue), 100, 1900)
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setSound(notificationSound)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setContentIntent(pendingIntent)
                            .setGroup("LayerPushMessage");
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // mId allows you to update the notification later on.
            mNotificationManager.notify(conversationId.toString(), NEW_MESSAGE_KEY, mBuilder.build());
            ++notificationCount;
        }
    }
}
