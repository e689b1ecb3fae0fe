/*
 * Lists match purposes; create maps exact lowercase names to constants and anything else, null
 * included, to fun.
 */
package com.minoto.tripr.models;

public enum MatchPurpose {
    work,
    event,
    fun,
    local;

    public static MatchPurpose create(String value) {
        return "work".equals(value) ? work :
               "event".equals(value) ? event :
               "fun".equals(value) ? fun :
               "local".equals(value) ? local : fun;
    }

}
