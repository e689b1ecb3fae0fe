/*
 * Gender filter parsed from its lowercase name; unknown or null input yields both.
 */
package com.minoto.tripr.models;

public enum TargetGender {
    male,
    female,
    both;

    public static TargetGender create(String s) {
        return "male".equals(s) ? male :
                "female".equals(s) ? female :
                        "both".equals(s) ? both :
                                both;
    }
}
