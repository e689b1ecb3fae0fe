/*
 * Models a trip that is being viewed, created or edited, and saves it through the backend. A Trip
 * starts from defaults (a blank trip or the current user's hometown), from JavaJson, from another
 * Trip, or from a TrendingItem. setTrip and the copy constructor copy field by field, so the
 * connections list and Date objects are shared rather than duplicated. save first checks
 * canBeSaved, then calls editTrip when a tripId is present or createTrip when it is absent. On
 * success it overwrites every field with the backend's returned trip before calling the caller's
 * callback.
 */
package com.minoto.tripr.models;

import com.minoto.tripr.controllers.Backend;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Trip implements Serializable {

    public enum DefaultType {
        trip,
        hometown;
    }

    public enum JsonType {
        getTripJson,
        getTripsJson;
    }

    /**
     * done reports success with a null errorType, or failure with a message naming the step that
     * failed.
     */
    public interface SaveCallback {
        void done(boolean success, String errorType);
    }

    // top section
    public String tripId;
    public String placePhotoUrl;
    public String placeId;
    public Double latitude;
    public Double longitude;
    public String eventId;
    public String placeName;
    public String placeAddress;

    // left section
    public Date tripStartDate;
    public Date tripEndDate;
    public TripPurpose purpose;

    // right section
    public TargetGender targetGender;
    public Integer minimumAge;
    public Integer maximumAge;
    public TargetType targetType;

    public Integer numberOfMatches;
    public List<SmallProfile> connections;

    /**
     * The trip default sets only purpose and targeting; tripEndDate and connections stay null.
     */
    public Trip(DefaultType type) {
        if (type == DefaultType.trip) {
            tripId = null;
            placePhotoUrl = null;
            placeId = null;
            latitude = null;
            longitude = null;
            eventId = null;
            placeName = null;
            placeAddress = null;

            // left section
            tripStartDate = null;
            purpose = TripPurpose.fun;

            // right section
            targetGender = TargetGender.both;
            minimumAge = 18;
            maximumAge = 45;
            targetType = TargetType.both;

            numberOfMatches = null;

        } else if (type == DefaultType.hometown) {

            // Hometown copies place and match data from the current user but leaves the dates,
            // purpose, targeting and ages null, so canBeSaved returns false until they are filled
            // in.
            CurrentUser currentUser = TriprApplication.getBackend().getCurrentUser();
            tripId = null;
            placePhotoUrl = currentUser.hometownPlacePhotoUrl;
            placeId = currentUser.hometownPlaceId;
            latitude = currentUser.hometownMapData.latitude;
            longitude = currentUser.hometownMapData.longitude;
            eventId = null;
            placeName = currentUser.hometownPlaceName;
            placeAddress = currentUser.hometownPlaceAddress;

            numberOfMatches = currentUser.numberOfHometownMatches;
            // This is the current user's list object itself, so changes through either reference
            // show in both.
            connections = currentUser.hometownConnections;
        }
    }

    public Trip(JavaJson jsonObject, JsonType jsonType) {
        tripId = jsonObject.get("tripId").asStringValue();
        placePhotoUrl = jsonObject.get("placePhotoUrl").asStringValue();
        placeId = jsonObject.get("placeId").asStringValue();
        latitude = jsonObject.get("lat").asDoubleValue();
        longitude = jsonObject.get("lon").asDoubleValue();
        eventId = jsonObject.get("eventId").asStringValue();
        // An eventId of "0" means no event; nulling it makes isToEvent return false.
        eventId = "0".equals(eventId) ? null : eventId;
        placeName = jsonObject.get("name").asStringValue();
        placeAddress = jsonObject.get("address").asStringValue();

        tripStartDate = jsonObject.get("tripStartDate").asDateValue();
        tripEndDate = jsonObject.get("tripEndDate").asDateValue();
        final String purposeValue = jsonObject.get("purpose").asStringValue();
        // Strings map to enums through create factories; TargetGender and TargetType fall back to
        // both for unknown values.
        purpose = TripPurpose.create(purposeValue);
        final String targetGenderValue = jsonObject.get("targetGender").asStringValue();
        targetGender = TargetGender.create(targetGenderValue);

        minimumAge = jsonObject.get("minimumAge").asIntegerValue();
        maximumAge = jsonObject.get("maximumAge").asIntegerValue();
        final String targetTypeValue = jsonObject.get("targetType").asStringValue();
        targetType = TargetType.create(targetTypeValue);
        numberOfMatches = jsonObject.get("numberOfMatches").asIntegerValue();

        // connections is never null here: it is filled only for getTripJson responses and stays
        // empty for getTripsJson.
        connections = new ArrayList<>();
        if (jsonType == JsonType.getTripJson) {
            List<JavaJson> connectionsJsonArray = jsonObject.get("connections").asArrayValue();

            for (JavaJson connectionJsonValue : connectionsJsonArray) {
                SmallProfile connection = new SmallProfile(connectionJsonValue);
                connections.add(connection);
            }
        }
    }

    /**
     * Shares connections and the Date objects with the source, so mutating them affects both
     * trips.
     */
    public Trip(Trip trip) {
        tripId = trip.tripId;
        placePhotoUrl = trip.placePhotoUrl;
        placeId = trip.placeId;
        latitude = trip.latitude;
        longitude = trip.longitude;
        eventId = trip.eventId;
        placeName = trip.placeName;
        placeAddress = trip.placeAddress;
        tripStartDate = trip.tripStartDate;
        tripEndDate = trip.tripEndDate;
        purpose = trip.purpose;
        targetGender = trip.targetGender;
        minimumAge = trip.minimumAge;
        maximumAge = trip.maximumAge;
        targetType = trip.targetType;
        numberOfMatches = trip.numberOfMatches;
        connections = trip.connections;
    }

    /**
     * An event's id and dates are read from trendingItem.event; a place, which has no event,
     * starts today, as a new trip does. Targeting gets the same defaults as DefaultType.trip, and
     * connections stay null.
     */
    public Trip(TrendingItem trendingItem) {
        tripId = null;
        placePhotoUrl = trendingItem.photoUrl;
        placeId = trendingItem.place.placeId;
        latitude = trendingItem.latitude;
        longitude = trendingItem.longitude;
        placeName = trendingItem.title;
        placeAddress = trendingItem.subtitle;
        if (trendingItem.event != null) {
            eventId = trendingItem.event.eventId;
            tripStartDate = trendingItem.event.eventStartDate;
            tripEndDate = trendingItem.event.eventEndDate;
        } else {
            // Two separate Date instances, both holding the current time.
            tripStartDate = new Date();
            tripEndDate = new Date();
        }
        purpose = TripPurpose.fun;
        targetGender = TargetGender.both;
        minimumAge = 18;
        maximumAge = 45;
        targetType = TargetType.both;
        numberOfMatches = null;
    }

    public String getTitle() {
        return placeName;
    }

    public String getSubtitle() {
        // Formats as "day month - day month", with each part produced by Helper.
        return Helper.getShortDayString(tripStartDate) + " " +
                Helper.getMediumMonthString(tripStartDate) + " - " +
                Helper.getShortDayString(tripEndDate) + " " +
                Helper.getMediumMonthString(tripEndDate);
    }

    public String getStartMonth() {
        return Helper.getMediumMonthString(tripStartDate);
    }

    public String getEndMonth() {
        return Helper.getMediumMonthString(tripEndDate);
    }

    public String getStartDay() {
        return Helper.getShortDayString(tripStartDate);
    }

    public String getEndDay() {
        return Helper.getShortDayString(tripEndDate);
    }

    public boolean isExistingTrip() {
        // A trip is existing once Helper.empty reports tripId non-empty; the default and
        // TrendingItem constructors leave tripId null.
        return !Helper.empty(tripId);
    }

    public boolean isNewTrip() {
        return !isExistingTrip();
    }

    public boolean isToEvent() {
        // Independent of isToPlace, so a trip can report both.
        return !Helper.empty(eventId);
    }

    public boolean isToPlace() {
        return !Helper.empty(placeId);
    }

    /**
     * Same field copy as the copy constructor, applied in place; save uses it to adopt the
     * backend's version.
     */
    public void setTrip(Trip trip) {
        tripId = trip.tripId;
        placePhotoUrl = trip.placePhotoUrl;
        placeId = trip.placeId;
        latitude = trip.latitude;
        longitude = trip.longitude;
        eventId = trip.eventId;
        placeName = trip.placeName;
        placeAddress = trip.placeAddress;
        tripStartDate = trip.tripStartDate;
        tripEndDate = trip.tripEndDate;
        purpose = trip.purpose;
        targetGender = trip.targetGender;
        minimumAge = trip.minimumAge;
        maximumAge = trip.maximumAge;
        targetType = trip.targetType;
        numberOfMatches = trip.numberOfMatches;
        connections = trip.connections;
    }

    public boolean canBeSaved() {
        // Existing trips always pass. A new trip needs a placeId or eventId, then non-null dates,
        // ages, purpose, gender and type. For example, a DefaultType.trip with a placeId still
        // fails until both dates are set.
        boolean result = true;
        //check for location
        if (!isExistingTrip()) {
            if (Helper.empty(placeId) && Helper.empty(eventId)) {
                result = false;
            } else {
                if (tripStartDate == null) {
                    result = false;
                } else if (tripEndDate == null) {
                    result = false;
                } else if (minimumAge == null) {
                    result = false;
                } else if (maximumAge == null) {
                    result = false;
                } else if (purpose == null) {
                    result = false;
                } else if (targetGender == null) {
                    result = false;
                } else if (targetType == null) {
                    result = false;
                }
            }
        }

        return result;
    }

    public void save(final SaveCallback callback) {
        // Validation failure is reported without any backend call.
        if (!canBeSaved()) {
            callback.done(false, "cannot save trip");
        } else {
            if (isExistingTrip()) {
                // On failure this trip's fields are left unchanged; on success setTrip replaces
                // all of them with editedTrip's before the callback runs.
                TriprApplication.getBackend().editTrip(this, new Backend.EditTripCallback() {
                    public void done(boolean success, Trip editedTrip, String error) {
                        if (!success) {
                            callback.done(false, "editTrip error: " + error);
                        } else {
                            setTrip(editedTrip);
                            callback.done(true, null);
                        }
                    }
                });
            } else {
                // Same pattern for a new trip: setTrip adopts newTrip's fields, including its
                // tripId, only on success.
                TriprApplication.getBackend().createTrip(this, new Backend.CreateTripCallback() {
                    public void done(boolean success, Trip newTrip, String error) {
                        if (!success) {
                            callback.done(false, "createTrip error: " + error);
                        } else {
                            setTrip(newTrip);
                            callback.done(true, null);
                        }
                    }
                });
            }
        }
    }
}
