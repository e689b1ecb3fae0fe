/*
 * Holds a liked item's id and name. The JSON constructor reads "likeId" and "name" and uses empty
 * strings when either is missing.
 */
package com.minoto.tripr.models;

import java.io.Serializable;

public class Like implements Serializable {
    public String likeId;
    public String name;

    public Like(String likeId, String name) {
        this.likeId = likeId;
        this.name = name;
    }

    public Like(JavaJson jsonObject) {
        likeId = jsonObject.get("likeId").asStringValue();
        name = jsonObject.get("name").asStringValue();
    }
}
