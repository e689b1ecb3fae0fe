/*
 * Runs a two-tap tutorial over a new trip tile. It records tutorial step 2 as seen, dims the
 * toolbar and the surrounding areas, and outlines the trip tile. A tap on the main layout swaps
 * the tile's first content for a second one. A tap on that second content opens
 * ReviewPotentialMatchActivity when the trip from the intent has matches, then closes the
 * tutorial.
 */
package com.minoto.tripr.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.Trip;

public class Tutorial_NewTripCreated extends AppCompatActivity implements View.OnClickListener {

    private View mainLayout;
    private View tripTileContent2;
    private Drawable highlight;

    @Override
    @Deprecated
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial__new_trip_created);
        // The step is marked as seen as soon as the screen is created, before any tap.
        TriprApplication.getBackend().setTutorialSeen(2);
        int dimColor =  getResources().getColor(R.color.tutorial_dim);
        highlight = getResources().getDrawable(R.drawable.tutorial_highlight_border);

        findViewById(R.id.background_toolbar).setBackgroundColor(dimColor);
        findViewById(R.id.background_trip_above_tile).setBackgroundColor(dimColor);
        findViewById(R.id.background_trip_tile).setBackgroundDrawable(highlight);
        findViewById(R.id.background_rest_of_the_tiles).setBackgroundColor(dimColor);


        mainLayout = findViewById(R.id.main_layout);
        mainLayout.setOnClickListener(this);
        setTileHeight();
    }

    private void setTileHeight() {
        RelativeLayout tileAboveLayout = (RelativeLayout) findViewById(R.id.background_trip_above_tile);
        RelativeLayout.LayoutParams layoutAboveParams = (RelativeLayout.LayoutParams) tileAboveLayout.getLayoutParams();
        // The area above the tile and the outlined tile both take their height from getTileHeight.
        layoutAboveParams.height = getTileHeight();
        tileAboveLayout.setLayoutParams(layoutAboveParams);

        RelativeLayout tileLayout = (RelativeLayout) findViewById(R.id.background_trip_tile);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tileLayout.getLayoutParams();
        layoutParams.height = getTileHeight();
        tileLayout.setLayoutParams(layoutParams);
    }

    private int getTileHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;

        // Tile height is 5/8 of the screen width

        return (screenWidth * 250 / 400) ;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.main_layout) {
            findViewById(R.id.content_trip_tile).setVisibility(View.GONE);
            tripTileContent2 = findViewById(R.id.content_trip_tile_2);
            tripTileContent2.setVisibility(View.VISIBLE);
            // The listener is attached only here, so the second step cannot be reached before the
            // first tap.
            tripTileContent2.setOnClickListener(this);
        }else if (view.getId() == R.id.content_trip_tile_2) {
            Trip trip = (Trip) getIntent().getSerializableExtra("tripObject");
            // numberOfMatches is unboxed here. With zero matches the tutorial simply closes.
            if(trip.numberOfMatches.intValue() > 0) {
                Intent intent = new Intent(Tutorial_NewTripCreated.this, ReviewPotentialMatchActivity.class);
                // home is passed as the string "false", not as a boolean.
                intent.putExtra("home", "false");
                intent.putExtra("trip", trip);
                intent.putExtra("placeName", trip.placeName);
                startActivity(intent);
            }
            finish();
        }
    }

}
