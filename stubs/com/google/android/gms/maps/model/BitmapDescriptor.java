// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (the maps renderer is not available here).
package com.google.android.gms.maps.model;

/**
 * A marker image, named by its drawable resource.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
