/*
 * Represents a chat participant for the Atlas library, built either empty or from a profile JSON
 * object. The JSON constructor copies five string fields, and the Atlas getters expose them, with
 * the last name always empty. getSystemUser makes a fixed participant that has a name and photo
 * but no ids. Searching lowercases the first name and place name and joins them into one string
 * for substring matching.
 */
package com.minoto.tripr.layer;

import com.layer.atlas.Atlas;
import com.minoto.tripr.models.JavaJson;

public class TriprUser implements Atlas.Participant {

    private String userId;

    private String firstName;
    private String placeName;
    private String profilePictureUrl;

    /**
     * The result has no userId or parseId, so getLayerParticipantId returns null for it.
     */
    public static TriprUser getSystemUser() {
        TriprUser systemUser = new TriprUser();
        systemUser.firstName = "Tripr";
        systemUser.profilePictureUrl = "https://images.example/profile/system-user.png";
        return systemUser;
    }

    private String parseId;

    public TriprUser() {
    }

    /**
     * Reads the keys "userId", "parseId", "firstName", "placeName" and "profilePictureUrl" from
     * the profile.
     */
    public TriprUser(JavaJson profileJson) {
        this.userId = profileJson.get("userId").asStringValue();
        this.parseId = profileJson.get("parseId").asStringValue();
        this.firstName = profileJson.get("firstName").asStringValue();
        this.placeName = profileJson.get("placeName").asStringValue();
        this.profilePictureUrl = profileJson.get("profilePictureUrl").asStringValue();
    }

    public String getSearchableString() {
        StringBuilder searchableString = new StringBuilder();
        // The two parts are joined with no separator, so "Anna" and "Berlin" become "annaberlin",
        // and a filter such as "aber" matches across the join.
        if (firstName != null) searchableString.append(firstName.toLowerCase());
        if (placeName != null) searchableString.append(placeName.toLowerCase());
        return searchableString.toString();
    }

    public boolean matchesFilter(String filter) {
        // The match is case-sensitive against an all-lowercase string, so a filter with capital
        // letters finds no match, and an empty filter matches every user.
        return getSearchableString().contains(filter);
    }

    // Prefers the Parse id and falls back to the user id when it is missing
    public String getLayerParticipantId() {
        // An empty parseId counts as missing, and userId can itself be null.
        return parseId != null && !parseId.equals("") ? parseId : userId;
    }

    public String getUserId() {return userId;}

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return "";
    }

    @Override
    public String getPlaceName() {
        return placeName;
    }

    @Override
    public String getProfilePhotoUrl() {
        return profilePictureUrl;
    }
}
