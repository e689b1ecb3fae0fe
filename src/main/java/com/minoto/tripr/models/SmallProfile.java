/*
 * Minimal user reference holding an id, a first name and a photo URL, built directly or from a
 * JavaJson entry such as Profile's mutual friends or Trip's connections.
 */
package com.minoto.tripr.models;

import java.io.Serializable;

public class SmallProfile  implements Serializable {

    public String userId;
    public String firstName;
    public String profilePictureUrl;

    public SmallProfile(String userId, String firstName, String profilePictureUrl) {
        this.userId = userId;
        this.firstName = firstName;
        this.profilePictureUrl = profilePictureUrl;
    }

    public SmallProfile(JavaJson javaJson) {
        this.userId = javaJson.get("userId").asString();
        this.firstName = javaJson.get("firstName").asString();
        this.profilePictureUrl = javaJson.get("profilePictureUrl").asString();
    }
}
