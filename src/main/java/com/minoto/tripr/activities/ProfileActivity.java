/*
 * Shows the signed-in user's profile screen. onCreate binds the views, sets up the toolbar and
 * asks the backend to refresh the profile. Both the fetch callback and every onResume call
 * populate, which reads the cached current user from the backend and fills or hides each section.
 * Menu and picture taps open other screens (profile editing, the photo gallery, the trips map).
 * Because populate runs again in onResume, edits made on those screens show up when the user comes
 * back. If no current user is cached, populate closes the screen.
 */
package com.minoto.tripr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.CurrentUser;
import com.minoto.tripr.models.Profile;

import java.util.ArrayList;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Tag for this screen's log output.
     */
    public static final String TAG = ProfileActivity.class.getSimpleName();

    TextView nameOfUserTV;
    TextView locationOfUserTV;
    TextView numberOfTripsTV;
    TextView educationOfUserTV;
    TextView bioOfUserTV;
    TextView workOfUserTV;
    ImageView coverPhotoIV;
    ImageView coverPhotoRotateIV;
    ImageView iv_education_icon;
    ImageView iv_work_icon;
    ImageView iv_bio_icon;
    ImageView profilePicIV;
    ImageView verifiedBadgeIV;
    ImageView numberOfTripsIcon;

    private TextView tagsTV;

    /**
     * Analytics tracker taken from the application; onResume uses it to report a screen view each
     * time the screen comes to the front.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_profile);
        TriprApplication application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();
        nameOfUserTV = (TextView) findViewById(R.id.nameOfUserTV);
        locationOfUserTV = (TextView) findViewById(R.id.locationOfUserTV);
        numberOfTripsTV = (TextView) findViewById(R.id.trips_text);
        educationOfUserTV = (TextView) findViewById(R.id.educationOfUserTV);
        tagsTV = (TextView) findViewById(R.id.textview_tags);
        bioOfUserTV = (TextView) findViewById(R.id.bioOfUserTV);
        workOfUserTV = (TextView) findViewById(R.id.workOfUserTV);
        coverPhotoIV = (ImageView) findViewById(R.id.coverPhotoIV);
        coverPhotoRotateIV = (ImageView) findViewById(R.id.coverPhotoRotateIV);
        iv_education_icon = (ImageView) findViewById(R.id.icon_education);
        iv_work_icon = (ImageView) findViewById(R.id.icon_work);
        iv_bio_icon = (ImageView) findViewById(R.id.icon_bio);
        profilePicIV = (ImageView) findViewById(R.id.profilePicIV);
        // Taps on the profile picture go to onClick below, which opens the gallery only when the
        // user has photos.
        profilePicIV.setOnClickListener(this);
        verifiedBadgeIV = (ImageView) findViewById(R.id.verifiedBadgeIV);

        setToolbar();

        // update profile
        TriprApplication.getBackend().getProfile((success, profile, e) -> {
            // The views are filled from getCurrentUser() in populate(), which the fetch has
            // just stored, not from the profile passed here.
            if (!success) {
                Log.e(TAG, "getProfile error: " + e);
            } else {
                Log.d(TAG, "Fetched profile");
                populate();
            }
        });

    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("ProfileScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        populate();
    }

    /**
     * Fills the views from the backend's current user rather than from an argument, so it can run
     * at any time after onCreate; it runs on each resume and again after the fetch. With no
     * current user it logs and finishes the activity instead.
     */
    private void populate() {
        final CurrentUser currentUser = TriprApplication.getBackend().getCurrentUser();
        if (currentUser == null) {
            Log.e("populate", "current user is null");
            finish();
        } else {
            //populating profile pic
            TriprApplication.getPicasso()
                    .load(currentUser.profilePictureUrl)
                    .error(R.drawable.profile_pic_ph)
                    .fit().centerCrop()
                    .into(profilePicIV);

            //populating background image of top of profile
            TriprApplication.getPicasso()
                    .load(currentUser.hometownPlacePhotoUrl)
                    .into(coverPhotoIV);
            // The same hometown photo is loaded a second time, into the rotated cover view.
            TriprApplication.getPicasso()
                    .load(currentUser.hometownPlacePhotoUrl)
                    .into(coverPhotoRotateIV);

            //populating hometown
            locationOfUserTV.setText(currentUser.hometownPlaceAddress);

            //populating user first name and age
            nameOfUserTV.setText(currentUser.firstName + ", " + currentUser.age);

            // Hide the tag layout and fill in the tags field if it exists
            if (!currentUser.hasTags()) {
                findViewById(R.id.tags_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.tags_layout).setVisibility(View.VISIBLE);
                // populating tags
                ArrayList<String> tagsToDisplay = new ArrayList<>();
                tagsToDisplay.addAll(currentUser.tags.keySet());

                // Only tags whose value is true are kept, each prefixed with ", "; for tags
                // a=true, b=false, c=true the loop builds ", a, c", and the substring below turns
                // that into "a, c".
                String tags = "";
                for (String tagName : tagsToDisplay) {
                    Boolean vote = currentUser.tags.get(tagName);
                    if (vote == true) {
                        tags += ", " + tagName;
                    }
                }
                if (!tags.isEmpty()) {
                    // remove leading comma and space
                    tags = tags.substring(2);
                }
                tagsTV.setText(tags);
                // hasTags can be true while every tag is false, which leaves an empty string, so
                // the section is hidden again in that case.
                if (tags.isEmpty()) {
                    findViewById(R.id.tags_layout).setVisibility(View.GONE);
                }
            }

            // presence of verification icon
            if (currentUser.verified) {
                // The badge and the more-photos icon are only ever made visible here; a later
                // populate does not hide them again.
                verifiedBadgeIV.setVisibility(View.VISIBLE);
            }

            // more photos icon presence
            if (currentUser.photos.size() > 1) {
                findViewById(R.id.more_photos_icon).setVisibility(View.VISIBLE);
            }

            // dynamic views based on available data
            // education
            if (!currentUser.hasEducation()) {
                findViewById(R.id.profile_education_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.profile_education_layout).setVisibility(View.VISIBLE);
                educationOfUserTV.setText(currentUser.education);
            }

            // work
            if (!currentUser.hasWork()) {
                findViewById(R.id.profile_work_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.profile_work_layout).setVisibility(View.VISIBLE);
                workOfUserTV.setText(currentUser.work);
            }

            // bio
            if (!currentUser.hasBio()) {
                findViewById(R.id.profile_bio_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.profile_bio_layout).setVisibility(View.VISIBLE);
                bioOfUserTV.setText(currentUser.bio);
            }


            //populating number of trips
            if (!currentUser.hasNumberOfTrips()){
                findViewById(R.id.trips_wrapper).setVisibility(View.GONE);
            }else {
                // The trip count, converted with Integer.valueOf, both selects the plural form of
                // number_of_trips and fills its format argument, so one trip and several trips get
                // different wording.
                String num_trips_text = getResources().getQuantityString(R.plurals.number_of_trips,
                                                                         Integer.valueOf(currentUser.numberOfTrips),
                                                                         Integer.valueOf(currentUser.numberOfTrips));
                numberOfTripsTV.setText(num_trips_text);

            }

            // The listener is set even when the trips section is hidden; it opens the trips map
            // with the current user passed as the "currentUser" extra.
            findViewById(R.id.trips_wrapper).setOnClickListener((view) -> {
                    final Intent intent = new Intent(this, TripsMapActivity.class);
                    intent.putExtra("currentUser", currentUser);
                    startActivity(intent);

            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profileactivity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit-profile is handled here; any other item goes to the superclass handling.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_editProfile:
                Intent editProfileIntent = new Intent(this, EditProfileActivity.class);
                startActivity(editProfileIntent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profilePicIV:
                // The gallery is keyed by the backend's user id and opens only when the current
                // user has at least one photo.
                if(!TriprApplication.getBackend().getCurrentUser().photos.isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), GalleryViewPagerActivity.class);
                    intent.putExtra("userId", TriprApplication.getBackend().getUserId());
                    startActivity(intent);
                }
            default:
                break;

        }

    }


}
