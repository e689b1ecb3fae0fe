/*
 * Holds one map point for a trip, with its name, source, coordinates and trip date range, all read
 * from a JavaJson object in the constructor; being Serializable, it can be put into an Intent or a
 * Bundle.
 */
package com.minoto.tripr.models;

import java.io.Serializable;
import java.util.Date;

public class TripMapData implements Serializable {

    public String name;
    public String source;
    public double latitude;
    public double longitude;
    public Date tripStartDate;
    public Date tripEndDate;

    public TripMapData(JavaJson jsonObject) {
        name = jsonObject.get("name").asStringValue();
        source = jsonObject.get("source").asStringValue();
        // The JSON keys are the short forms "lat" and "lon", not the field names.
        latitude = jsonObject.get("lat").asDoubleValue();
        longitude = jsonObject.get("lon").asDoubleValue();
        tripStartDate = jsonObject.get("tripStartDate").asDateValue();
        tripEndDate = jsonObject.get("tripEndDate").asDateValue();
    }
}
