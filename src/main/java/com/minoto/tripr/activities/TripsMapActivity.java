/*
 * Shows a map of places a person has visited: a house pin for the hometown, plus one pin per trip.
 * Trip pins are green for trips starting after the current time and blue for the rest. onCreate
 * takes the data from the first non-null intent extra among profile, match and currentUser, and
 * finishes the activity when none is present. It then requests the map asynchronously, and pins
 * are added only in onMapReady, after mMap is set.
 */
package com.minoto.tripr.activities;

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
import com.minoto.tripr.models.CurrentUser;
import com.minoto.tripr.models.Match;
import com.minoto.tripr.models.Profile;
import com.minoto.tripr.models.TripMapData;

import java.util.Date;
import java.util.List;

public class TripsMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set in onMapReady and null until then, so map calls belong after that callback.
     */
    private GoogleMap mMap;

    private TripMapData mHometownMapData;
    private List<TripMapData> mTripsMapData;

    private Profile profile;
    private Match match;
    private CurrentUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips_map);
        setToolbar();

        profile = (Profile) getIntent().getSerializableExtra("profile");
        match = (Match) getIntent().getSerializableExtra("match");
        currentUser = (CurrentUser) getIntent().getSerializableExtra("currentUser");

        // Extras are checked in this order, so a profile wins over a match and a match over the
        // current user.
        if (profile != null) {
            mTripsMapData = profile.tripsMapData;
            mHometownMapData = profile.hometownMapData;
        } else if (match != null) {
            mTripsMapData = match.tripsMapData;
            mHometownMapData = match.hometownMapData;
        } else if (currentUser != null) {
            mTripsMapData = currentUser.tripsMapData;
            mHometownMapData = currentUser.hometownMapData;
        } else {
            finish();
            // Returning right after finish skips the map fragment lookup.
            return;
        }

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private void setToolbar() {
        // Setting a custom Toolbar to the app
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Setting the Toolbar title
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.title_places_visited);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Without a hometown no pins are drawn at all, trips included, because updatePinsOnMap
        // nests the trip pins under the hometown check.
        if (mHometownMapData != null) {
            updatePinsOnMap();
        }
    }

    // Zoom out if camera zoom is above the maximum
    public void onCameraChange(CameraPosition cp) {
        // Caps zoom at 17: a camera at 18 is animated back to 17, and lower zooms are left alone.
        float maxZoom = 17.0f;
        if (cp.zoom > maxZoom) {
            mMap.animateCamera(CameraUpdateFactory.zoomTo(maxZoom));
        }
    }

    private void updatePinsOnMap() {
        // adding pin for Hometown
        if (mHometownMapData != null) {
            mMap.addMarker(new MarkerOptions()
                    .title(mHometownMapData.name)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_house))
                    .position(new LatLng(mHometownMapData.latitude, mHometownMapData.longitude)));
            // Zoom 0 gives the widest world view, centred on the hometown, so trip pins elsewhere
            // stay in sight.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mHometownMapData.latitude, mHometownMapData.longitude), 0.0f));


            // adding pins for trips
            if (mTripsMapData != null) {
                int pinColor;
                MarkerOptions markerOptions;
                for (TripMapData tripData : mTripsMapData) {
                    // Compared with the time of this call. A start date one day ahead gets the
                    // green pin; one already past, or equal to now, gets the blue pin.
                    if (tripData.tripStartDate.after(new Date())) {
                        pinColor = R.drawable.pin_green;
                    } else {
                        pinColor = R.drawable.pin_blue;
                    }
                    markerOptions = new MarkerOptions()
                            .title(tripData.name)
                            .icon(BitmapDescriptorFactory.fromResource(pinColor))
                            .position(new LatLng(tripData.latitude, tripData.longitude));
                    mMap.addMarker(markerOptions);
                }
            }
        }
    }
}
