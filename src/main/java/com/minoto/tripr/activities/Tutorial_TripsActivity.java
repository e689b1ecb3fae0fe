/*
 * Runs a two-step tutorial over the trips screen. On creation it records the tutorial as seen,
 * dims the toolbar and every tile, outlines the hometown tile with a border and shows its
 * explanation. The first tap on the main layout moves to the second step: it dims the hometown
 * tile again, swaps its text for the text about the remaining tiles and wires up the create trip
 * button. That button opens trip creation, and a successful result is passed back to this
 * activity's caller before the tutorial closes.
 */
package com.minoto.tripr.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;

public class Tutorial_TripsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Border drawable that replaces the dim color on the hometown tile during the first step.
     */
    private Drawable highlight;
    private Drawable highlight_no_bottom;
    private View homeTileContent;
    private View mainLayout;
    private View restContent;

    @Override
    @Deprecated
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The seen flag is set before any step runs, so it is recorded even if the user leaves
        // without finishing the tutorial.
        setContentView(R.layout.activity_tutorial__trips);
        // mark the tutorial as seen
        TriprApplication.getBackend().setTutorialSeen(1);

        int dimColor = getResources().getColor(R.color.tutorial_dim);
        // Dim the toolbar and all tiles
        findViewById(R.id.background_toolbar).setBackgroundColor(dimColor);
        findViewById(R.id.background_hometown_tile).setBackgroundColor(dimColor);
        findViewById(R.id.background_rest_of_the_tiles).setBackgroundColor(dimColor);

        // Border that highlights the hometown tile
        highlight = getResources().getDrawable(R.drawable.tutorial_highlight_border);

        homeTileContent = findViewById(R.id.content_hometown_tile);
        homeTileContent.setVisibility(View.VISIBLE);

        mainLayout = findViewById(R.id.main_layout);
        // Tapping anywhere advances to the next tutorial step
        mainLayout.setOnClickListener(this);

        // This has to come after the dim color set above, because it replaces that background and
        // leaves only the hometown tile standing out.
        findViewById(R.id.background_hometown_tile).setBackgroundDrawable(highlight);

        setTileHeight();
    }

    private void setTileHeight() {
        RelativeLayout tileLayout = (RelativeLayout) findViewById(R.id.background_hometown_tile);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tileLayout.getLayoutParams();
        layoutParams.height = getTileHeight();
        tileLayout.setLayoutParams(layoutParams);
    }

    /**
     * Returns five eighths of the screen width in pixels: a 1080-pixel-wide screen gives 1080 * 5
     * / 8 = 675. The multiplication comes first because integer 5 / 8 would be 0.
     */
    private int getTileHeight() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        return screenWidth * 5 / 8;
    }


    @Override
    public void onClick(View v) {
        // Until the first tap, the main layout is the only view using this listener. The create
        // trip button is routed here only from the second step on.
        if(v.getId() == R.id.main_layout) {
            // Dim the hometown tile again and show the next step's content
            findViewById(R.id.background_hometown_tile).setBackgroundColor(getResources().getColor(R.color.tutorial_dim));
            findViewById(R.id.content_hometown_tile).setVisibility(View.GONE);

            restContent = findViewById(R.id.content_rest_of_the_tiles);
            restContent.setVisibility(View.VISIBLE);

            FloatingActionButton createTripButton = (FloatingActionButton) findViewById(R.id.create_trip_button);
            // The button gets this listener only in the second step, so tapping it earlier does
            // nothing here.
            createTripButton.setOnClickListener(this);
        } else if (v.getId() == R.id.create_trip_button) {
            Intent intent = new Intent(this, CreateTripActivity.class);
            // Request code 234 links this launch to the check in onActivityResult.
            startActivityForResult(intent, 234);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled creation, leaves the tutorial open on its second
        // step.
        if(requestCode == 234 && resultCode == RESULT_OK) {
            Intent returnNewTrip = new Intent();
            // Forwards the created trip under the same "tripObject" key, so the caller reads it
            // just as it would from trip creation.
            returnNewTrip.putExtra("tripObject", data.getSerializableExtra("tripObject"));
            setResult(RESULT_OK, returnNewTrip);
            finish();
        }
    }
}
