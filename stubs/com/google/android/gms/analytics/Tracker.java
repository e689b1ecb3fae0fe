// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (the analytics service is not reachable here).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every hit sent, in order, instead of uploading it. Each kept hit carries the screen name
 * set at the time under "&cd", as the service would record it.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    /**
     * The screen that later hits are attributed to.
     */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized String getScreenName() {
        return screenName;
    }

    /**
     * Keeps a copy of the hit, with the current screen name added.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hits.add(hit);
        Log.d(TAG, trackingId + " hit " + hit);
    }

    /**
     * Every hit sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<>(hits));
    }
}
