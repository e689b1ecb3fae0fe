/*
 * Holds one match between the user's trip and another user's trip, plus the other user's details,
 * the place and the overlap dates. An instance is built either from the three key ids alone or
 * from a backend JSON object. A bare instance reports needsLoading until load asks the backend for
 * the full record and copies it in through setConnection.
 */
package com.minoto.tripr.models;

import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;

import java.io.Serializable;
import java.util.Date;

//a cleaner implementation for each connnection
public class Connection implements Serializable
{
    private static final String TAG = Connection.class.getSimpleName();

    public String matchType;
    public String tripId;
    public String otherTripId;
    public String otherUserId;

    public String otherParseId;
    public String otherUserName;
    public String otherUserProfilePictureUrl;
    public String otherUserGender;

    public String placeName;
    public String placePhotoUrl;

    public Date overlapStartDate;
    public Date overlapEndDate;

    public String layerConversationId;

    /**
     * Sets only the three key ids and leaves every other field null, so needsLoading stays true
     * until a successful load fills the rest.
     */
    public Connection(String otherUserId, String tripId, String otherTripId) {
        this.otherUserId = otherUserId;
        this.tripId = tripId;
        this.otherTripId = otherTripId;
    }

    /**
     * Reads each field from the backend's JSON key, and some key names differ from the field
     * names: other_tripID, otherUserParseId and otherUserPhoto.
     */
    public Connection(JavaJson jsonObject)
    {
        this.matchType = jsonObject.get("type").asStringValue();
        this.tripId = jsonObject.get("tripId").asStringValue();
        this.otherTripId = jsonObject.get("other_tripID").asStringValue();
        this.otherUserId = jsonObject.get("otherUserId").asStringValue();

        this.otherParseId = jsonObject.get("otherUserParseId").asStringValue();
        this.otherUserName = jsonObject.get("otherUserName").asStringValue();
        this.otherUserProfilePictureUrl = jsonObject.get("otherUserPhoto").asStringValue();
        this.otherUserGender = jsonObject.get("otherUserGender").asStringValue();

        this.placeName = jsonObject.get("placeName").asStringValue();
        this.placePhotoUrl = jsonObject.get("placePhotoUrl").asStringValue();

        this.overlapStartDate = jsonObject.get("overlapStartDate").asDateValue();
        this.overlapEndDate = jsonObject.get("overlapEndDate").asDateValue();

        this.layerConversationId = jsonObject.get("layerConversationId").asStringValue();
    }

    /**
     * True only when all three ids pass Helper.empty; for example, a tripId with a null
     * otherTripId gives false.
     */
    public boolean canLoad() {
        return !Helper.empty(otherUserId) && !Helper.empty(tripId) && !Helper.empty(otherTripId);
    }

    /**
     * Overwrites every field, the key ids included, with the other connection's values; the Date
     * fields become shared references, not copies.
     */
    public void setConnection(Connection connection) {
        this.matchType = connection.matchType;
        this.tripId = connection.tripId;
        this.otherTripId = connection.otherTripId;
        this.otherUserId = connection.otherUserId;

        this.otherParseId = connection.otherParseId;
        this.otherUserName = connection.otherUserName;
        this.otherUserProfilePictureUrl = connection.otherUserProfilePictureUrl;
        this.otherUserGender = connection.otherUserGender;

        this.placeName = connection.placeName;
        this.placePhotoUrl = connection.placePhotoUrl;

        this.overlapStartDate = connection.overlapStartDate;
        this.overlapEndDate = connection.overlapEndDate;

        this.layerConversationId = connection.layerConversationId;
    }

    /**
     * A null otherUserName marks an unloaded connection, so one parsed from JSON without a name
     * also reports that it needs loading.
     */
    public boolean needsLoading() {
        return otherUserName == null;
    }

    public interface LoadCallback {
        public void done(boolean success, String detailedErrorOnFailure);
    }

    //getSpecificConnection needs the key properties set, so check them before calling
    public void load(Connection.LoadCallback loadCallback) {
        // On this path the callback runs at once on the caller's thread, and no backend request is
        // made.
        if (!canLoad()) loadCallback.done(false, "insufficient fields set to load");
        else {
            TriprApplication.getBackend().getSpecificConnection(this, (success, connection, detailedErrorOnFailure) -> {
                if (!success) loadCallback.done(false, "getSpecificConnection error: " + detailedErrorOnFailure);
                else {
                    // Copying into this object, rather than replacing it, lets anyone already
                    // holding this instance see the loaded data.
                    this.setConnection(connection);
                    loadCallback.done(true, null);
                }
            });
        }
    }
}
