/*
 * Models one trending entry read from JavaJson: display strings, coordinates, a Place, and an
 * Event when an eventId is present. Trip(TrendingItem) turns an item into a new, unsaved trip
 * using these fields.
 */
package com.minoto.tripr.models;

import java.io.Serializable;

public class TrendingItem implements Serializable {

    public String title;
    public String subtitle;
    public String position;
    public String photoUrl;
    public Place place;
    public Event event;
    public Double longitude;
    public Double latitude;

    public TrendingItem(JavaJson jsonObject) {
        title = jsonObject.get("title").asStringValue();
        subtitle = jsonObject.get("subtitle").asStringValue();
        position = jsonObject.get("position").asStringValue();
        photoUrl = jsonObject.get("photo").asStringValue();
        final String placeId = jsonObject.get("placeId").asStringValue();

        latitude = jsonObject.get("latitude").asDoubleValue();
        longitude = jsonObject.get("longitude").asDoubleValue();

        // The Place is built from the entry's placeId and its title, and Trip(TrendingItem) reads
        // placeId back from it.
        place = new Place(placeId, title);
        final String eventId = jsonObject.get("eventId").asStringValue();
        // An event is built only for a non-empty eventId; otherwise event stays null.
        if (!"".equals(eventId)) {
            event = new Event(jsonObject, Event.JsonType.getTrendingJson);
        }
    }
}
