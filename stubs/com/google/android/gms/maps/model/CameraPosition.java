// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (the maps renderer is not available here).
package com.google.android.gms.maps.model;

/**
 * Where the map camera looks and how close.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
