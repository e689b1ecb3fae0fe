// Stand-in for Google Play services' com.google.android.gms.analytics.Logger (the analytics service is not reachable here).
package com.google.android.gms.analytics;

/**
 * Holds the analytics log level; the stand-in logs nothing of its own.
 */
public class Logger {

    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
