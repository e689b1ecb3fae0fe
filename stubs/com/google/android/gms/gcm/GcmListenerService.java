// Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService (there is no push service here).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * A Service that hands each message intent it is started with to onMessageReceived: the sender
 * from the "from" extra and the other extras as the message data. It stops itself afterwards.
 */
public abstract class GcmListenerService extends Service {

    private static final String TAG = "GcmListenerService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            Log.d(TAG, "message from " + from);
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called for each received message; does nothing unless overridden.
     */
    public void onMessageReceived(String from, Bundle data) {
    }
}
