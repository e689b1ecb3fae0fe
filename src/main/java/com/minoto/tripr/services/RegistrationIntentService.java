package com.minoto.tripr.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.minoto.tripr.controllers.TriprApplication;

import java.io.IOException;

/**
 * Gets this device's push token for the app's GCM sender id and stores it in Backend, which then
 * sends it with every later request. Backend starts it after each login.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(TriprApplication.GCM_SENDER_ID,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(TAG, "GCM registration token: " + token);
            TriprApplication.getBackend().saveDeviceToken(token);
        } catch (IOException e) {
            Log.e(TAG, "failed to get the device token", e);
        }
    }
}
