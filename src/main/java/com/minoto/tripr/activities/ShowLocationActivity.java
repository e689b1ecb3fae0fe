/*
 * Shows one user's location as a pin on a map. The latitude, longitude and optional user name come
 * from the starting intent. If either coordinate is missing the activity finishes at once;
 * otherwise the map fragment loads asynchronously, and onMapReady places the pin and zooms in. The
 * toolbar title names the user when a name was given and uses the own-location text otherwise.
 */
package com.minoto.tripr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.minoto.tripr.R;

public class ShowLocationActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap mMap;

    private double userLatitude;
    private double userLongitude;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips_map);

        final Intent intent = getIntent();
        // -555.0 is the default when the extra is absent; it lies outside any valid latitude or
        // longitude, so the checks below treat it as a missing value.
        userLatitude = intent.getDoubleExtra("latitude", -555.0);
        userLongitude = intent.getDoubleExtra("longitude", -555.0);
        userName = intent.getStringExtra("userName");

        setToolbar();

        if (userLatitude != -555.0 && userLongitude != -555.0) {
            // if we have valid lat/long than update pins on map
            updatePinsOnMap();
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        } else {
            // if we don't have valid lat/long bail out
            this.finish();
        }
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView toolbarTitleTV = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        // With a user name, text_location_other is used as a format string with the name as its
        // argument; without one, text_location_self is shown as is.
        toolbarTitleTV.setText(userName != null ?
                String.format(getResources().getString(R.string.text_location_other), userName) :
                getResources().getString(R.string.text_location_self));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored so updatePinsOnMap can draw on it; until this call mMap is null and
        // updatePinsOnMap draws nothing.
        mMap = googleMap;

        if (userLatitude != -555.0 && userLongitude != -555.0) {
            // if we have valid lat/long than update pins on map
            updatePinsOnMap();
        }


    }

    public void onCameraChange(CameraPosition position) {
        // Caps zoom at level 10 by animating back whenever the camera moves closer.
        if (position.zoom > 10) {
            mMap.animateCamera(CameraUpdateFactory.zoomTo(10));
        }

    }

    private void updatePinsOnMap() {
        if (mMap != null && userLatitude != -555.0 && userLatitude != -555.0) {
            // Centers on the user at zoom 16 and adds a green pin titled with the user name, which
            // may be null.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(userLatitude, userLongitude), 16.0f));
            mMap.addMarker(new MarkerOptions().title(userName).icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.pin_green)).position(
                    new LatLng(userLatitude, userLongitude)));
        }
    }

}
