/*
 * Measures the time since construction, or since the last startWatch call, then logs it and
 * returns it in whole milliseconds.
 */
package com.minoto.tripr.utilities;

import android.util.Log;

public class StopWatch {
    private String name;
    private long startTime, endTime;

    public StopWatch(String name) {
        this.name = name;
        startWatch();
    }

    public void startWatch() {
        startTime = System.nanoTime();
    }

    // returns the time in milliseconds
    public long stopAndGetTimeInMilliseconds() {
        endTime = System.nanoTime();
        // Integer division truncates, so 1,999,999 ns gives 1 ms. Stopping does not reset the
        // start time, so repeated calls all measure from the same start.
        long totalTime = (endTime - startTime)/1000000;
        Log.d("STOPWATCH", name + " time: " + totalTime + " milliseconds");
        return totalTime;
    }
}
