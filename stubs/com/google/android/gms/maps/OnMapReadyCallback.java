// Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (the maps renderer is not available here).
package com.google.android.gms.maps;

/**
 * Receives the map of a MapFragment once it is ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
