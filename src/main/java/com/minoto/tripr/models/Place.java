/*
 * Pairs a place id with its description. The JSON constructor reads the "place_id" and
 * "description" keys and defaults each to an empty string.
 */
package com.minoto.tripr.models;

import java.io.Serializable;

public class Place implements Serializable {
    public String placeId;
    public String description;

    public Place(String placeId, String description) {
        this.placeId = placeId;
        this.description = description;
    }

    public Place(JavaJson googleJson) {
        placeId = googleJson.get("place_id").asStringValue();
        description = googleJson.get("description").asStringValue();
    }
}
