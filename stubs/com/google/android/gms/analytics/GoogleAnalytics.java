// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (the analytics service is not reachable here).
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The process-wide analytics entry point: hands out trackers that keep their hits locally.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * A new tracker for the given tracking id.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
