/*
 * Pairs comment text with a SmallProfile built from the same JSON object, not from a nested one.
 */
package com.minoto.tripr.models;

public class PlaceComment {
    public String comment;
    public SmallProfile profile;

    public PlaceComment(JavaJson jsonObject) {
        comment = jsonObject.get("comment").asStringValue();
        profile = new SmallProfile(jsonObject);
    }

}
