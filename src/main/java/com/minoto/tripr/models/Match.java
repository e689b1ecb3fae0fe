/*
 * Models a match with another user's trip, built from three ids or from a JavaJson object. The
 * JSON constructor maps server keys, some renamed (such as "userID" to matchId), and uses the
 * *Value getters so scalars fall back to defaults and lists end up empty instead of null. A match
 * built from ids alone has a null fullName and so needs loading. load checks canLoad, requests the
 * full match from the backend, copies it in with setMatch and reports through LoadCallback.
 */
package com.minoto.tripr.models;

import android.graphics.Bitmap;

import com.google.common.base.Joiner;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Match implements Serializable {
    public String matchId;
    public String tripId;
    public String otherTripId;
    public String profilePictureUrl;
    public List<String> photoUrls;
    public String hometownPhotoUrl;
    public String fullName;
    public String age;
    public String hometownAddress;
    public Date overlapStartDate;
    public Date overlapEndDate;
    public String matchType;
    public Long lastActive;
    public Boolean verified;
    public MatchPurpose purpose;
    public String placeName;
    public String countriesVisited;
    public String workplace;
    public String education;
    public String bio;
    /**
     * Read only by getLayerId, where it takes priority over matchId.
     */
    private String parseId;
    public List<String> tags;
    public Integer degree;
    public String connectionType;
    public List<SmallProfile> mutualFriends;
    public String sharedLikesText;
    public List<Like> sharedLikes;

    public List<TripMapData> tripsMapData;
    public TripMapData hometownMapData;

    /**
     * Set by neither constructor nor setMatch.
     */
    public Bitmap profilePicture;
    public Bitmap hometownPhoto;

    public Match(String matchId, String tripId, String otherTripId) {
        this.matchId = matchId;
        this.tripId = tripId;
        this.otherTripId = otherTripId;
    }

    public Match(JavaJson jsonObject) {
        matchId = jsonObject.get("userID").asStringValue();
        tripId = jsonObject.get("tripID").asStringValue();
        otherTripId = jsonObject.get("other_tripID").asStringValue();
        profilePictureUrl = jsonObject.get("profilePictureUrl").asStringValue();
        photoUrls = new ArrayList<String>();
        List<JavaJson> photoUrlsJsonArray = jsonObject.get("photos").asArrayValue();
        for (JavaJson photoUrlJson : photoUrlsJsonArray) {
            String photoUrl = photoUrlJson.asStringValue();
            photoUrls.add(photoUrl);
        }
        hometownPhotoUrl = jsonObject.get("hometownPhotoUrl").asStringValue();
        fullName = jsonObject.get("name").asStringValue();
        age = jsonObject.get("age").asStringValue();
        hometownAddress = jsonObject.get("hometownAddress").asStringValue();
        // Accepts "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" strings, or numbers in seconds; anything
        // else becomes the time of parsing.
        overlapStartDate = jsonObject.get("overlapStartDate").asDateValue();
        overlapEndDate = jsonObject.get("overlapEndDate").asDateValue();
        matchType = jsonObject.get("type").asStringValue();
        // A string or integer fills the long, but a double such as 12.5 leaves it unset, so the
        // result is 0.
        lastActive = jsonObject.get("lastActive").asLongValue();
        // True for JSON true, 1, "1" or "true" in any case; any other value, or no value, gives
        // false.
        verified = jsonObject.get("verified").asBooleanValue();
        // A missing or unrecognised purpose becomes fun.
        purpose = MatchPurpose.create(jsonObject.get("purpose").asStringValue());
        placeName = jsonObject.get("placeName").asStringValue();
        countriesVisited = jsonObject.get("countriesVisited").asStringValue();
        workplace = jsonObject.get("work").asStringValue();
        education = jsonObject.get("education").asStringValue();
        bio = jsonObject.get("bio").asStringValue();
        parseId = jsonObject.get("parseID").asStringValue();
        tags = new ArrayList<String>();
        List<JavaJson> tagsJsonArray = jsonObject.get("tags").asArrayValue();
        for (JavaJson tagsJson : tagsJsonArray) {
            String tag = tagsJson.asStringValue();
            tags.add(tag);
        }
        degree = jsonObject.get("degree").asIntegerValue();
        connectionType = jsonObject.get("connection").asStringValue();
        mutualFriends = new ArrayList<SmallProfile>();
        List<JavaJson> mutualFriendsJsonArray = jsonObject.get("via").asArrayValue();
        for (JavaJson mutualFriendJson : mutualFriendsJsonArray) {
            SmallProfile mutualFriend = new SmallProfile(mutualFriendJson);
            mutualFriends.add(mutualFriend);
        }
        sharedLikesText = jsonObject.get("sharedLikesText").asStringValue();
        sharedLikes = new ArrayList<Like>();
        List<JavaJson> sharedLikesJsonArray = jsonObject.get("sharedLikes").asArrayValue();
        for (JavaJson sharedLikesJson : sharedLikesJsonArray) {
            Like sharedLike = new Like(sharedLikesJson);
            sharedLikes.add(sharedLike);
        }

        // This is never null, because a missing "mapData" gives an empty wrapper and the lookups
        // below run without checks.
        JavaJson mapData = jsonObject.get("mapData");

        // Like the lists above, missing trips give an empty list.
        List<JavaJson> tripsJson = mapData.get("trips").asArrayValue();
        tripsMapData = new ArrayList<TripMapData>();
        for (JavaJson tripJson : tripsJson) {
            TripMapData tripMapData = new TripMapData(tripJson);
            tripsMapData.add(tripMapData);
        }

        JavaJson homeJson = mapData.get("hometown");
        // Always built, even from an empty wrapper when "hometown" is absent.
        hometownMapData = new TripMapData(homeJson);

    }

    /**
     * Expects tags to be set; the id-only constructor leaves it null.
     */
    public String getTagsText() {
        return Joiner.on(", ").join(tags);
    }

    /**
     * Loading is refused unless Helper.empty reports all three ids as non-empty.
     */
    public boolean canLoad() {
        return !Helper.empty(matchId) && !Helper.empty(tripId) && !Helper.empty(otherTripId);
    }

    /**
     * Copies by reference, so the lists are shared with the source match. parseId, tripsMapData,
     * hometownMapData and the bitmaps are not copied and keep their current values.
     */
    public void setMatch(Match match) {
        matchId = match.matchId;
        tripId = match.tripId;
        otherTripId = match.otherTripId;
        profilePictureUrl = match.profilePictureUrl;
        photoUrls = match.photoUrls;
        hometownPhotoUrl = match.hometownPhotoUrl;
        fullName = match.fullName;
        age = match.age;
        hometownAddress = match.hometownAddress;
        overlapStartDate = match.overlapStartDate;
        overlapEndDate = match.overlapEndDate;
        matchType = match.matchType;
        purpose = match.purpose;
        placeName = match.placeName;
        countriesVisited = match.countriesVisited;
        workplace = match.workplace;
        education = match.education;
        bio = match.bio;
        tags = match.tags;
        degree = match.degree;
        connectionType = match.connectionType;
        mutualFriends = match.mutualFriends;
        sharedLikesText = match.sharedLikesText;
        sharedLikes = match.sharedLikes;
        lastActive = match.lastActive;
        verified = match.verified;
    }

    /**
     * Only the JSON constructor, which always sets a non-null value, and setMatch assign fullName,
     * so an id-only match reports true.
     */
    public boolean needsLoading() {
        return fullName == null;
    }

    /**
     * With missing ids the callback runs synchronously and no request is made. Otherwise it runs
     * from the backend's callback, and on success setMatch has already updated this object.
     */
    public void load(LoadCallback loadCallback) {
        if (!canLoad()) loadCallback.done(false, "insufficient fields set to load");
        else TriprApplication.getBackend().getSpecificMatch(this, (success, match, error) -> {
            if (!success) loadCallback.done(false, "getSpecificMatch error: " + error);
            else {
                setMatch(match);
                loadCallback.done(true, null);
            }
        });
    }

    /**
     * Uses parseId unless Helper.empty reports it empty, in which case matchId is used.
     */
    public String getLayerId() {
        return Helper.empty(parseId) ? matchId : parseId;
    }

    /**
     * error is null when success is true.
     */
    public interface LoadCallback {
        void done(boolean success, String error);
    }

}
