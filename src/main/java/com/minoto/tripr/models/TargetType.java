/*
 * Audience filter parsed from its lowercase name (triprs, locals or both); unknown or null input
 * yields both.
 */
package com.minoto.tripr.models;

public enum TargetType {
    triprs,
    locals,
    both;

    public static TargetType create(String s) {
        return "triprs".equals(s) ? triprs :
                "locals".equals(s) ? locals :
                        "both".equals(s) ? both :
                                both;
    }
}
