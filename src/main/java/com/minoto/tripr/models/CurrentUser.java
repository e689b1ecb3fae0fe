/*
 * Parses the backend's profile JSON into public fields for the signed-in user, including nested
 * photo, tag, hometown-connection and map-data structures. It also treats an empty hometown id as
 * a missing hometown. The has methods report a field as absent when it is blank or holds one of a
 * few placeholder strings. getLayerParticipantId picks which id names the user as a Layer
 * participant.
 */
package com.minoto.tripr.models;

import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Model class that holds information about the current user
 */
public class CurrentUser implements Serializable {
    // key used for storing the current user in preferences
    public static String preferencesKey = "currentUser";

    public String userId;
    public String parseId;
    public String firstName;
    public String lastName;
    public String profilePictureUrl;
    public List<String> photos;
    public String age;
    public String bio;
    public String work;
    public String education;
    public String numberOfTrips;
    public Boolean verified;
    public Map<String, Boolean> tags;

    public String hometownPlaceId;
    public String hometownPlaceName;
    public String hometownPlaceAddress;
    public String hometownPlacePhotoUrl;
    public List<SmallProfile> hometownConnections;
    public int numberOfHometownMatches;

    public boolean missingHometown;
    public boolean missingDateOfBirth;

    public String localTargetGender;
    public int localTargetMinimumAge;
    public int localTargetMaximumAge;

    public String localMatches;
    public String newMessageNotification;
    public String tickNotification;
    public String friendNotification;
    public String peopleToReviewNotification;
    public String tripReminderNotification;

    public List<TripMapData> tripsMapData;
    public TripMapData hometownMapData;

    /**
     * Every field is filled from getProfileJson, including the nested arrays and the mapData
     * object, so the constructor relies on each of these keys being present.
     */
    public CurrentUser(JavaJson getProfileJson) {

        this.userId = getProfileJson.get("userId").asString();
        this.parseId = getProfileJson.get("parseId").asString();
        this.firstName = getProfileJson.get("firstname").asString();
        this.lastName = getProfileJson.get("lastname").asString();
        this.profilePictureUrl = getProfileJson.get("profilePhotoUrl").asString();
        this.photos = new ArrayList<>();
        List<JavaJson> photosJsonArray = getProfileJson.get("photos").asArrayValue();
        for (JavaJson photoJsonValue : photosJsonArray) {
            String photo = photoJsonValue.asString();
            // Entries that come back null are skipped, so photos can be shorter than the JSON
            // array.
            if (photo != null)
                this.photos.add(photo);
        }
        this.age = getProfileJson.get("age").asString();
        this.bio = getProfileJson.get("bio").asString();
        this.work = getProfileJson.get("work").asString();
        this.education = getProfileJson.get("education").asString();
        this.numberOfTrips = getProfileJson.get("countriesVisited").asString();
        this.verified = getProfileJson.get("verified").asBooleanValue();
        this.tags = new HashMap<String, Boolean>();
        Map<String, JavaJson> tagsJsonMap = getProfileJson.get("tags").asMapValue();
        // Copies each tag name with its Boolean flag, keeping disabled tags as false entries
        // rather than dropping them.
        Iterator<String> tagNames = tagsJsonMap.keySet().iterator();
        while (tagNames.hasNext()) {
            String tagName = tagNames.next();
            Boolean tagEnabled = tagsJsonMap.get(tagName).asBooleanValue();
            tags.put(tagName, tagEnabled);
        }
        this.hometownPlaceId = getProfileJson.get("hometownPlaceId").asString();
        this.hometownPlaceName = getProfileJson.get("hometownName").asString();
        this.hometownPlaceAddress = getProfileJson.get("hometownAddress").asString();
        this.hometownPlacePhotoUrl = getProfileJson.get("hometownPhotoUrl").asString();
        this.hometownConnections = new ArrayList<>();
        List<JavaJson> hometownConnectionsJsonArray = getProfileJson.get("hometownConnections").asArrayValue();
        for (JavaJson hometownConnectionJson : hometownConnectionsJsonArray) {
            SmallProfile hometownConnection = new SmallProfile(hometownConnectionJson);
            this.hometownConnections.add(hometownConnection);
        }
        this.numberOfHometownMatches = getProfileJson.get("numberOfHometownMatches").asIntegerValue();
        this.missingHometown = getProfileJson.get("missingHometown").asBooleanValue();
        this.missingDateOfBirth = getProfileJson.get("missingDateOfBirth").asBooleanValue();
        this.localTargetGender = getProfileJson.get("localTargetGender").asString();
        this.localTargetMinimumAge = getProfileJson.get("localTargetMinimumAge").asIntegerValue();
        this.localTargetMaximumAge = getProfileJson.get("localTargetMaximumAge").asIntegerValue();
        this.localMatches = getProfileJson.get("localMatches").asString();
        this.newMessageNotification = getProfileJson.get("newMessageNotification").asString();
        this.tickNotification = getProfileJson.get("tickNotification").asString();
        this.friendNotification = getProfileJson.get("friendNotification").asString();
        this.peopleToReviewNotification = getProfileJson.get("peopleToReviewNotification").asString();
        this.tripReminderNotification = getProfileJson.get("tripReminderNotification").asString();

        //an empty hometown place id also counts as a missing hometown
        if (hometownPlaceId == null || hometownPlaceId.equals(""))
            missingHometown = true;


        // mapData holds a "trips" array, which becomes one TripMapData per entry, and a single
        // "hometown" object, which becomes hometownMapData.
        JavaJson mapData = getProfileJson.get("mapData");

        List<JavaJson> tripsJson = mapData.get("trips").asArrayValue();
        tripsMapData = new ArrayList<>();
        for (JavaJson tripJson : tripsJson) {
            TripMapData tripMapData = new TripMapData(tripJson);
            tripsMapData.add(tripMapData);
        }

        JavaJson homeJson = mapData.get("hometown");
        hometownMapData = new TripMapData(homeJson);

    }

    /**
     * Prefers parseId when it is non-empty; for example, parseId "" with userId "u1" gives "u1".
     */
    public String getLayerParticipantId() {
        return (this.parseId != null && !this.parseId.equals("")) ? this.parseId : this.userId;
    }

    /**
     * After trimming, blank text, "School" and "school" count as no education; other casings such
     * as "SCHOOL" count as present.
     */
    public boolean hasEducation() {
        return this.education != null && !this.education.trim().equals("") && !this.education.trim().equals("School") && !this.education.trim().equals("school");
    }

    /**
     * Treats the work field the same way: blank text, "Work" and "work" after trimming count as
     * absent.
     */
    public boolean hasWork() {
        return this.work != null && !this.work.trim().equals("") && !this.work.trim().equals("Work") && !this.work.trim().equals("work");
    }

    /**
     * Only blank text or the exact placeholder "Tripr Bio", after trimming, counts as no bio.
     */
    public boolean hasBio() {
        return this.bio != null && !this.bio.trim().equals("") && !this.bio.trim().equals("Tripr Bio");
    }

    public boolean hasNumberOfTrips()
    {
        // Checks for blank text only, so any value, "0" included, counts as present.
        return this.numberOfTrips != null && !this.numberOfTrips.trim().equals("");
    }

    /**
     * The constructor always creates the map, so a constructed user reports true even when no tag
     * is enabled.
     */
    public boolean hasTags() { return this.tags != null; }

    /**
     * Joins the names of the enabled tags with ", " in HashMap iteration order, so the order is
     * not fixed; for example, hiking=true, food=false and art=true give "hiking, art" or "art,
     * hiking", and no enabled tags give "".
     */
    public String getTagsText()
    {
        List<String> enabledTags = new ArrayList<String>();
        for (String tag : tags.keySet())
        {
            if (tags.get(tag))
                enabledTags.add(tag);
        }
        return Joiner.on(", ").join(enabledTags);
    }
}
