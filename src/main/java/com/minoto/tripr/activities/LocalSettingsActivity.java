package com.minoto.tripr.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Backend;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.CurrentUser;
import com.minoto.tripr.ui.RangeSeekBar;

import java.util.HashMap;

public class LocalSettingsActivity extends AppCompatActivity
        implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener
{
    public static final String TAG = LocalSettingsActivity.class.getSimpleName();
    int HOMETOWN_REQUEST = 111;

    // GUI VARIABLES
    Switch localMatchesSwitch;
    RadioGroup localTargetGenderRadioGroup;
    RangeSeekBar<Integer> ageRangeSlider;
    TextView ageRangeTextView;
    Button hometownButton;
    private ImageView hometownIV;

    // LOCAL SETTINGS VARIABLES
    int currentMinimumAge, currentMaximumAge;
    String hometownPlaceID;
    private String hometownPhotoUrl;

    // Mobile app analytics
    private Tracker mTracker;
    private ProgressDialog progressDialog;
    private boolean doneButtonEnabled = true;

    // Image loading
    private Picasso picasso;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_settings);
        setToolbar();

        // Obtain the shared helpers and the views which need to be set by this activity
        TriprApplication app = (TriprApplication) getApplication();
        picasso = TriprApplication.getPicasso();
        mTracker = app.getDefaultTracker();
        localMatchesSwitch       = (Switch) findViewById(R.id.switch_connect_visitors);
        hometownButton           = (Button) findViewById(R.id.button_set_hometown);
        localTargetGenderRadioGroup = (RadioGroup) findViewById(R.id.radio_group_local_settings_target_gender);
        ageRangeTextView         = (TextView)  findViewById(R.id.textview_age_current_settings);

        // Set the listeners for the switch, the hometown button and the radio group
        localMatchesSwitch.setOnCheckedChangeListener(this);
        hometownButton.setOnClickListener(this);
        localTargetGenderRadioGroup.setOnCheckedChangeListener(this);

        // Create a numerical slider for various age group options
        ageRangeSlider = new RangeSeekBar<>(18, 75, this);
        // Fires on every drag step, so the 5-year gap is enforced while dragging and not only on
        // release.
        ageRangeSlider.setNotifyWhileDragging(true);
        ageRangeSlider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>()
        {
            // Keeps at least 5 years between the two thumbs. For example, with 25–30 stored,
            // dragging the minimum to 27 fails the check (30 < 32) and snaps the minimum back to
            // 25. The stored values change only when a range is valid, so they always hold the
            // last accepted pair.
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
            {
                // Handle changed range values
                if(maxValue >= minValue + 5)
                {
                    // The maximum is at least 5 above the minimum, meaning that they have 5 or more
                    // points of space. This is a valid value for the minimum and maximum ages.
                    currentMinimumAge = minValue;
                    currentMaximumAge = maxValue;
                }
                else
                {
                    // Ranges are illegal. We must determine which range of the slider needs to be set.
                    if (currentMinimumAge < minValue)
                    {
                        // MIN VALUE has been dragged too far up. We need to set the minimum value of the slider range.
                        ageRangeSlider.setSelectedMinValue(currentMinimumAge);
                    }
                    else if(currentMaximumAge > maxValue)
                    {
                        // MAX VALUE has been dragged too far down. We need to set the max value.
                        ageRangeSlider.setSelectedMaxValue(currentMaximumAge);
                    }
                }

                // Set the current values of the TextView
                ageRangeTextView.setText(currentMinimumAge + " – " + currentMaximumAge);
            }
        });

        // Add this slider to the relative layout
        ViewGroup layout = (ViewGroup) findViewById(R.id.range_slider_local_age_settings);
        // The slider is created in code, so it only appears once added to this container.
        layout.addView(ageRangeSlider);

        // Set the hometown photo and height for the ImageView
        hometownIV = (ImageView) findViewById(R.id.hometown_image);
        // Must run after setContentView, since it resizes the wrapper found in that layout.
        setPlacePhotoHeight();

        // Runs after the slider and listeners exist, because it sets the slider values and checks
        // a radio button.
        populate();
    }

    private void setToolbar()
    {
        // Get the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set the navigation icon to a back arrow
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the hometown requirement also applies to the
                // toolbar arrow.
                onBackPressed();
            }
        });

        // Set the toolbar title
        TextView toolbarTitle = ((TextView) toolbar.findViewById(R.id.toolbarTitle));
        toolbarTitle.setText(R.string.toolbar_hometown_preferences);

    }

    public void onDonePressed()
    {
        // Blocks a second save while this request is in flight. Both callback branches set it back
        // to true, and onOptionsItemSelected ignores Done until then.
        doneButtonEnabled = false;
        // Save the user's settings
        HashMap<String, String> newLocalSettings = new HashMap<>();
        //First get the hometown destination
        newLocalSettings.put("hometownPlaceId", hometownPlaceID);

        // Get the minimum and maximum age ranges from the range slider
        newLocalSettings.put("minimumAge", String.valueOf(ageRangeSlider.getSelectedMinValue()));
        newLocalSettings.put("maximumAge", String.valueOf(ageRangeSlider.getSelectedMaxValue()));

        // Get the local match setting
        if(localMatchesSwitch.isChecked())
        {
            // There will be local matches
            newLocalSettings.put("localMatches", "yes");
        }
        else
        {
            newLocalSettings.put("localMatches", "no");
        }

        // Get the local target gender setting
        int checkedRadioButtonID = localTargetGenderRadioGroup.getCheckedRadioButtonId();
        // When no button is checked the id is -1, which falls to the default and saves "both".
        switch(checkedRadioButtonID)
        {
            case R.id.radio_target_gender_male:
                newLocalSettings.put("localTargetGender", "male");
                break;

            case R.id.radio_target_gender_female:
                newLocalSettings.put("localTargetGender", "female");
                break;

            case R.id.radio_target_gender_both:
                newLocalSettings.put("localTargetGender", "both");
                break;

            default:
                newLocalSettings.put("localTargetGender", "both");
        }

        // Now call the backend with these new local settings
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.toolbar_hometown_preferences), getResources().getString(R.string.toast_saving_settings), true);
        // The callback owns the progress dialog and must dismiss it on both outcomes, or the modal
        // dialog stays on screen.
        TriprApplication.getBackend().updateLocalSettings(newLocalSettings, new Backend.UpdateLocalSettingsCallback()
        {
            @Override
            public void done(boolean success, String errorMessage)
            {
                if (!success)
                {
                    Log.e("updateLocalSettings", "error updating local settings: " + errorMessage);
                    // On failure the activity stays open with its edits, so the user can press
                    // Done again.
                    progressDialog.dismiss();
                    Snackbar.make(findViewById(R.id.scrollView),
                            R.string.toast_check_connection,
                            Snackbar.LENGTH_LONG)
                            .show();
                    doneButtonEnabled = true;
                }

                else
                {
                    // No error. Successful update. Return the result and close this activity
                    Log.d("updateLocalSettings", "successfully updated local settings");
                    progressDialog.dismiss();
                    Intent intent = new Intent();
                    // The result is set before finish() so the caller receives RESULT_OK.
                    setResult(RESULT_OK, intent);
                    doneButtonEnabled = true;
                    finish();
                }
            }
        }); // end of UpdateLocalSettings callback
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Send the analytics for Google Analytics
        mTracker.setScreenName("LocalSettingsActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void setPlacePhotoHeight()
    {
        // Size the place photo wrapper based on the screen width
        // First get the height and width in pixels
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // get the photo wrapper
        RelativeLayout placePhotoWrapper = (RelativeLayout) findViewById(R.id.hometown_photo_wrapper);
        RelativeLayout.LayoutParams photoParams = (RelativeLayout.LayoutParams) placePhotoWrapper.getLayoutParams();

        // Integer arithmetic gives a 5:8 height-to-width ratio, e.g. a 1080 px wide screen gives a
        // 675 px tall wrapper.
        int newLayoutHeight = width*5/8;
        photoParams.height = newLayoutHeight;
        placePhotoWrapper.setLayoutParams(photoParams);
    }

    public void populate()
    {
        // Get a reference to the current userobject
        CurrentUser currentUser = TriprApplication.getBackend().getCurrentUser();
        // With no current user, every field keeps its default. hometownPlaceID stays null, so back
        // navigation is refused until a hometown is picked.
        if(currentUser != null) {
            hometownPlaceID = currentUser.hometownPlaceId;
            hometownButton.setText("Hometown: " + currentUser.hometownPlaceName);
            hometownPhotoUrl = currentUser.hometownPlacePhotoUrl;

            //Set the place photo with picasso
            picasso.load(hometownPhotoUrl)
                    .error(R.drawable.default_place)
                    .into(hometownIV);

            // Set the age range slider setting and current age range string
            currentMinimumAge = currentUser.localTargetMinimumAge;
            currentMaximumAge = currentUser.localTargetMaximumAge;
            // The stored ages are set before the slider is moved, so the change listener, if it
            // fires, compares against the user's saved values rather than the initial zeros.
            ageRangeSlider.setSelectedMinValue(currentUser.localTargetMinimumAge);
            ageRangeSlider.setSelectedMaxValue(currentUser.localTargetMaximumAge);

            TextView ageRangeTextView = (TextView) findViewById(R.id.textview_age_current_settings);
            ageRangeTextView.setText(currentUser.localTargetMinimumAge + " – " + currentUser.localTargetMaximumAge);

            // Set the local connections switch setting
            localMatchesSwitch.setChecked(currentUser.localMatches.equals("yes"));

            // Next set the local target gender radioGroup from the current user's local target gender
            String localTargetGender = currentUser.localTargetGender;
            // localTargetGender must be non-null, since a switch on a null String throws
            // NullPointerException. Unrecognised values select "both".
            switch (localTargetGender)
            {
                case "male":
                    localTargetGenderRadioGroup.check(R.id.radio_target_gender_male);
                    break;

                case "female":
                    localTargetGenderRadioGroup.check(R.id.radio_target_gender_female);
                    break;

                case "both":
                    localTargetGenderRadioGroup.check(R.id.radio_target_gender_both);
                    break;

                default:
                    localTargetGenderRadioGroup.check(R.id.radio_target_gender_both);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // Leaving is refused until a hometown place id exists. The toolbar arrow also routes here.
        if(hometownPlaceID == null)
        {
            Toast.makeText(getApplicationContext(), R.string.toast_enforce_hometown, Toast.LENGTH_SHORT).show();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        buttonView.getId();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.button_set_hometown:
                Intent hIntent = new Intent(this, FindPlaceActivity.class );
                hIntent.putExtra("placeOnly", true);
                // HOMETOWN_REQUEST lets onActivityResult tell this result apart from other
                // requests.
                startActivityForResult(hIntent, HOMETOWN_REQUEST);
                break;
        }
    } // end of onClick

    @Override
    public void onActivityResult(final int aRequestCode, int aResultCode, final Intent aData)
    {
        // Ignores other request codes, cancelled picks and results without data.
        if ( aRequestCode == HOMETOWN_REQUEST && aResultCode == RESULT_OK && aData != null )
        {
            hometownButton.setText(String.format(getResources().getString(R.string.button_hometown_format),
                    aData.getStringExtra("destinationName")));
            // The new id is only kept in memory here; it is sent to the backend when Done is
            // pressed.
            hometownPlaceID = aData.getStringExtra("newPlaceId");

            TriprApplication.getBackend().getPlacePhoto(hometownPlaceID, new Backend.GetPlacePhotoCallback()
            {
                @Override
                public void done(boolean success, String placePhotoUrl, String errorMessage) {
                    if(!success)
                    {
                        picasso.load(R.drawable.default_place).into(hometownIV);
                        Log.e(TAG, errorMessage);
                        return;
                    }

                    // set the hometown photo with picasso
                    picasso.load(placePhotoUrl)
                            .error(R.drawable.default_place)
                            .into(hometownIV);
                }
            }); // end of GetPlacePhoto callback
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        switch(group.getId())
        {
            case R.id.radio_group_local_settings_target_gender:

                switch(checkedId)
                {
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_local_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_done:
                // While a save is pending, Done is reported as unhandled and nothing is sent.
                if (doneButtonEnabled)
                {
                    onDonePressed();
                    handled = true;
                }
                else handled = false;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
