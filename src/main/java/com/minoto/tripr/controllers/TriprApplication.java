/*
 * Application subclass that builds the app-wide objects once in onCreate and exposes them through
 * static getters, so code such as LayerController reaches the backend, image loader and main
 * looper without holding a Context. Every static getter returns null until onCreate has run. The
 * analytics tracker is created lazily on first request.
 */
package com.minoto.tripr.controllers;

import android.app.Application;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

public class TriprApplication extends Application {

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String preferencesFileName = "TriprPreferences";

    public static TriprApplication INSTANCE = null;
    private static Backend mBackend = null;
    private static Picasso mPicasso = null;
    private static LayerController mLayerController = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so getMainLooperStatic works for anything created below.
        INSTANCE = this;

        // The backend is built before the Layer controller, which reads the participant id through
        // getBackend.
        mBackend = new Backend(this);
        mLayerController = new LayerController(this);

        mPicasso = Picasso.with(this.getApplicationContext());

        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    public static Backend getBackend() {
        return mBackend;
    }

    public static Picasso getPicasso() {
        return mPicasso;
    }

    public static LayerController getLayerController() {
        return mLayerController;
    }

    /**
     * Returns null before onCreate sets INSTANCE.
     */
    public static Looper getMainLooperStatic() {
        return INSTANCE == null ? null : INSTANCE.getMainLooper();
    }

    // google analytics
    private static Tracker mTracker;

    /**
     * Synchronized so concurrent first calls build only one tracker; it is stored in a static
     * field and shared from then on.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(0);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
            mTracker.enableExceptionReporting(true);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

}
