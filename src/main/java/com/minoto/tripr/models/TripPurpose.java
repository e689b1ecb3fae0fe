/*
 * Names the three trip purposes and maps their lowercase text to a value.
 */
package com.minoto.tripr.models;

public enum TripPurpose {
    work, event, fun;

    public static TripPurpose create(String purpose) {
        if ("work".equals(purpose)) {
            return work;
        } else if ("event".equals(purpose)) {
            return event;
        } else if ("fun".equals(purpose)) {
            return fun;
        } else {
            // Any other string, null included, falls back to fun.
            return fun;
        }
    }
}
