/*
 * Models another user's profile built from a JavaJson object, plus helpers for display text. The
 * constructor copies scalar fields and expands the tags map, shared likes, photo URLs and mutual
 * friends into Java collections. It also reads the nested mapData object for trip and hometown map
 * entries. Match details (overlap dates, type, purpose, place name) are read only when
 * hasConnection is true and otherwise stay null. getLastActiveStatus turns a timestamp in seconds
 * into a localized phrase by way of getDaysDifference.
 */
package com.minoto.tripr.models;

import android.app.Activity;

import com.google.common.base.Joiner;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents a profile in the app.
 */
public class Profile implements Serializable {

    public String userId;
    public String fullName;
    public String parseId;
    public String age;
    public String bio;
    public String workplace;
    public String education;
    public String gender;
    public String profilePictureUrl;
    public String hometownPhotoUrl;
    public String hometownName;
    public String hometownAddress;
    public String countriesVisited;
    public List<Like> sharedLikes;
    public String sharedLikesText;
    /**
     * Maps each tag name to its enabled flag; getTagsText lists only the names whose flag is true.
     */
    public HashMap<String, Boolean> tags;
    public Long lastActive;
    public Boolean verified;
    public List<String> photoUrls;
    /**
     * Never null once construction finishes, because a missing value is replaced with 4.
     */
    public Integer degree;
    public String connectionType;
    public List<SmallProfile> mutualFriends;
    public boolean hasConnection;
    public Date overlapStartDate;
    public Date overlapEndDate;
    public String matchType;
    public MatchPurpose purpose;
    public String placeName;
    public List<TripMapData> tripsMapData;
    public TripMapData hometownMapData;

    public String getLayerId() {
        // Falls back to userId when Helper.empty reports parseId empty.
        return Helper.empty(parseId) ? userId : parseId;
    }

    public Profile(JavaJson jsonObject) {

        userId = jsonObject.get("userId").asStringValue();
        fullName = jsonObject.get("name").asStringValue();
        parseId = jsonObject.get("parseId").asStringValue();
        age = jsonObject.get("age").asStringValue();
        bio = jsonObject.get("bio").asStringValue();
        workplace = jsonObject.get("work").asStringValue();
        education = jsonObject.get("education").asStringValue();
        gender = jsonObject.get("gender").asStringValue();

        tags = new HashMap<>();
        // Each tag's JSON value is converted with asBooleanValue and stored under the same key.
        Map<String, JavaJson> tagsJsonMap = jsonObject.get("tags").asMapValue();
        Iterator<String> tagNames = tagsJsonMap.keySet().iterator();
        while (tagNames.hasNext()) {
            final String tagName = tagNames.next();
            Boolean tagEnabled = tagsJsonMap.get(tagName).asBooleanValue();
            tags.put(tagName, tagEnabled);
        }

        profilePictureUrl = jsonObject.get("profilePhotoUrl").asStringValue();
        hometownPhotoUrl = jsonObject.get("hometownPhotoUrl").asStringValue();
        hometownName = jsonObject.get("hometownName").asStringValue();
        hometownAddress = jsonObject.get("hometownAddress").asStringValue();
        countriesVisited = jsonObject.get("countriesVisited").asStringValue();
        lastActive = jsonObject.get("lastActive").asLongValue();
        verified = jsonObject.get("verified").asBooleanValue();
        sharedLikes = new ArrayList<>();
        // Each element of the sharedLikes array becomes a Like, kept in array order.
        List<JavaJson> sharedLikesJsonArray = jsonObject.get("sharedLikes").asArrayValue();
        for (JavaJson likeJson : sharedLikesJsonArray) {
            Like sharedLike = new Like(likeJson);
            sharedLikes.add(sharedLike);
        }

        sharedLikesText = jsonObject.get("sharedLikesText").asStringValue();
        photoUrls = new ArrayList<>();
        List<JavaJson> photoUrlsJsonArray = jsonObject.get("photos").asArrayValue();
        for (JavaJson photoUrlsJson : photoUrlsJsonArray) {
            String photoUrl = photoUrlsJson.asStringValue();
            photoUrls.add(photoUrl);
        }

        mutualFriends = new ArrayList<>();
        // Mutual friends arrive under the JSON key "via"; each entry becomes a SmallProfile.
        List<JavaJson> mutualFriendsJsonArray = jsonObject.get("via").asArrayValue();
        for (JavaJson mutualFriendJson : mutualFriendsJsonArray) {
            SmallProfile mutualFriend = new SmallProfile(mutualFriendJson);
            mutualFriends.add(mutualFriend);
        }

        degree = jsonObject.get("degree").asInteger();
        // When asInteger yields null, 4 is used instead.
        if (degree == null) {
            degree = 4;
        }

        connectionType = jsonObject.get("connection").asStringValue();
        hasConnection = jsonObject.get("hasConnection").asBooleanValue();
        // Only connected profiles carry overlap dates, match type, purpose and place name; for
        // others these fields keep their null default.
        if (hasConnection) {
            overlapStartDate = jsonObject.get("overlapStartDate").asDateValue();
            overlapEndDate = jsonObject.get("overlapEndDate").asDateValue();
            matchType = jsonObject.get("type").asStringValue();
            String purposeValue = jsonObject.get("purpose").asStringValue();
            // The purpose string is mapped to a MatchPurpose through its create factory.
            purpose = MatchPurpose.create(purposeValue);
            placeName = jsonObject.get("placeName").asStringValue();
        }

        // mapData
        JavaJson mapData = jsonObject.get("mapData");

        //tripsMapData
        List<JavaJson> tripsJson = mapData.get("trips").asArrayValue();
        // Each entry in mapData's trips array becomes a TripMapData; the hometown entry below uses
        // the same type.
        tripsMapData = new ArrayList<>();
        for (JavaJson tripJson : tripsJson) {
            TripMapData tripMapData = new TripMapData(tripJson);
            tripsMapData.add(tripMapData);
        }

        //hometownMapData
        JavaJson homeJson = mapData.get("hometown");
        hometownMapData = new TripMapData(homeJson);
    }

    public String getTagsText() {
        // Collects the names whose flag is true and joins them with ", ". Order follows HashMap
        // iteration, which is unspecified. With no enabled tags the result is an empty string.
        List<String> enabledTags = new ArrayList<>();
        Iterator<String> iterator = tags.keySet().iterator();
        while (iterator.hasNext()) {
            String tag = iterator.next();
            if (tags.get(tag)) {
                enabledTags.add(tag);
            }
        }

        return Joiner.on(", ").join(enabledTags);
    }

    /**
     * lastActiveTimeStamp is in seconds; it is scaled to milliseconds and compared with the
     * current time.
     */
    public static String getLastActiveStatus(Activity activity, Long lastActiveTimeStamp) {

        Date today = new Date();
        // Whole days elapsed, truncated: 36 hours ago gives 1 (yesterday) and 3.5 days ago gives
        // 3.
        final int days = getDaysDifference(lastActiveTimeStamp * 1000, today.getTime());

        // 0 means less than 24 hours ago; a timestamp less than a day in the future also truncates
        // to 0.
        if (days == 0) {
            return activity.getResources().getString(R.string.lastActive_today);
        } else if (days > 0 && days <= 1) {
            return activity.getResources().getString(R.string.lastActive_yesterday);
        } else if (days > 1 && days <= 7) {
            // From 2 to 7 days, the phrase is built from two strings around the number; for days =
            // 3 it is the lastActive string, " 3 ", then the days-ago string.
            return activity.getResources().getString(R.string.lastActive) + " " + days + " " + activity.getResources().getString(R.string.lastActive_days_ago);
        } else if (days > 7 && days <= 14) {
            return activity.getResources().getString(R.string.lastActive_week_ago);
        } else if (days > 14 && days <= 21) {
            return activity.getResources().getString(R.string.lastActive_2_weeks_ago);
        } else if (days > 21 && days <= 28) {
            // Counts from 22 through 35, across this branch and the next, all give the three-weeks
            // string.
            return activity.getResources().getString(R.string.lastActive_3_weeks_ago);
        } else if (days > 28 && days <= 35) {
            return activity.getResources().getString(R.string.lastActive_3_weeks_ago);
        } else {
            // Reached for more than 35 days, and for a negative count from a timestamp at least a
            // day in the future.
            return activity.getResources().getString(R.string.lastActive_not_seen);
        }

    }

    public static int getDaysDifference(long fromDate, long toDate) {
        // Integer division by 86,400,000 ms per day truncates toward zero, so 129,600,000 ms (36
        // hours) yields 1.
        return (int) ((toDate - fromDate) / (1000 * 60 * 60 * 24));
    }

}
