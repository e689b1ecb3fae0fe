/*
 * Holds one event parsed from either of two backend JSON shapes, and the constructor is told which
 * shape it has through JsonType.
 */
package com.minoto.tripr.models;

import java.io.Serializable;
import java.util.Date;

//Object to hold all event data
public class Event implements Serializable {

    //holds the parse data from an event in a city
    public String placeId;
    public String eventId;
    public String description;
    public Date eventStartDate;
    public Date eventEndDate;
    public String photoUrl;

    /**
     * The trending shape stores the text under "title" and the photo under "photo", while the
     * autocomplete shape uses "description" and "photoUrl". A null jsonType leaves every field
     * null.
     */
    public Event(JavaJson jsonObject, JsonType jsonType)
    {
        if (jsonType == JsonType.getAutocompleteEventPredictionsJson) {
            placeId = jsonObject.get("placeId").asStringValue();
            eventId = jsonObject.get("eventId").asStringValue();
            description = jsonObject.get("description").asStringValue();
            eventStartDate = jsonObject.get("eventStartDate").asDateValue();
            eventEndDate = jsonObject.get("eventEndDate").asDateValue();
            photoUrl = jsonObject.get("photoUrl").asStringValue();
        }
        else if (jsonType == JsonType.getTrendingJson) {
            placeId = jsonObject.get("placeId").asStringValue();
            eventId = jsonObject.get("eventId").asStringValue();
            description = jsonObject.get("title").asStringValue();
            eventStartDate = jsonObject.get("eventStartDate").asDateValue();
            eventEndDate = jsonObject.get("eventEndDate").asDateValue();
            photoUrl = jsonObject.get("photo").asStringValue();
        }
    }

    /**
     * Names which backend response the JSON came from, so the constructor can choose the matching
     * key names.
     */
    public enum JsonType
    {
        getAutocompleteEventPredictionsJson,
        getTrendingJson,
    }

}
