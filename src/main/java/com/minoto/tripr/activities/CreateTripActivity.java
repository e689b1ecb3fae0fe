/*
 * Builds the create or edit screen for a trip. onCreate takes a Trip or a trending item from the
 * starting intent, or builds a default trip, and fills the place button, photo, radio groups, age
 * slider and two date pickers from it. A tap on the place button starts a place search;
 * onActivityResult then sets either a place or an event on the trip and resets the dates. The done
 * menu item runs updateTrip, which copies the age range, radio choices and dates into the trip,
 * and then saves the trip through a callback that hands it back to the caller. The arrival and
 * departure pickers are shared state that updateDateTextViews reads and adjusts so that departure
 * never stays on or before arrival.
 */
package com.minoto.tripr.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.date.MonthAdapter.CalendarDay;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Backend;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.TargetGender;
import com.minoto.tripr.models.TargetType;
import com.minoto.tripr.models.TrendingItem;
import com.minoto.tripr.models.Trip;
import com.minoto.tripr.models.TripPurpose;
import com.minoto.tripr.ui.RangeSeekBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * Implements both listener interfaces, so every wired button reports to onClick and both date
 * pickers report to onDateSet.
 */
public class CreateTripActivity extends AppCompatActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    public static final String TAG = CreateTripActivity.class.getSimpleName();
    /**
     * Intent extra key for a serialized Trip to edit. When it is present, it wins over a trending
     * item.
     */
    public static final String INTENT_EXTRA_TRIP = "Trip";
    /**
     * Intent extra key for a serialized TrendingItem. It is read only to seed a new trip when no
     * Trip extra is given, and it also makes onCreate call loadSettings.
     */
    public static final String INTENT_EXTRA_TRENDING_TRIP = "trendingTrip";
    private static HashMap<String, Object> savedSettings;

    /**
     * Request code for the place search, matched in onActivityResult to recognise its result.
     */
    int FIND_PLACE_REQUEST = 112;

    /**
     * Whether the preferences panel is open. It starts false, matching the panel hidden in
     * onCreate, and only toggleSettings flips it.
     */
    private boolean showSettings = false;

    /**
     * The same object as this; loadSettings passes it to the pickers so their date changes come
     * back to onDateSet.
     */
    final DatePickerDialog.OnDateSetListener listen = this;
    RangeSeekBar<Integer> ageRangeSlider;
    /**
     * Last accepted minimum age. The slider listener falls back to it when a drag makes the range
     * too narrow, and updateTrip copies it into the trip.
     */
    int currentMinimumAge = 18;
    /**
     * Last accepted maximum age, kept alongside currentMinimumAge. Its default matches the
     * slider's initial selection.
     */
    int currentMaximumAge = 45;

    Button where_button;
    Button arrive_button;
    Button depart_button;
    Button delete_trip_button;
    RelativeLayout arriveLayout;
    RelativeLayout departLayout;
    RelativeLayout tripPreferencesLayout;
    TextView to_month_text_view;
    TextView to_day_text_view;
    TextView from_month_text_view;
    TextView from_day_text_view;
    TextView from_year_text_view;
    TextView to_year_text_view;
    View settingsDivider;
    ImageView settingsArrow;
    RelativeLayout settings;
    RadioGroup radioPurpose;
    RadioGroup radioTargetType;
    RadioGroup radioTargetGender;
    DatePickerDialog arriveDP;
    DatePickerDialog departDP;
    private Calendar calendar;
    private Picasso picasso;
    private ImageView placePhoto;
    Resources res;
    Trip trip;
    MaterialDialog mMaterialDialog;

    ProgressDialog progressDialog;

    TriprApplication application;
    private Toolbar toolbar;
    private Tracker mTracker;
    private TrendingItem trendingTrip;
    /**
     * Guards the done menu item. onDoneClick clears it before saving so a second tap is ignored,
     * and sets it again when validation fails or the save callback returns.
     */
    private boolean doneButtonEnabled = true;

    public static final String SCREEN_NAME = "AddATripScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_trip);
        setToolbar();

        application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();

        picasso = TriprApplication.getPicasso();
        res = getResources();


        // If this activity is opened through an intent passing a Trip, build a trip object of it,
        // otherwise use default values and create a new trip.
        Intent intent = getIntent();

        // A passed Trip has priority. A trending item is used only when there is no Trip, and a
        // default trip is created when neither is given.
        trip = (Trip) intent.getSerializableExtra(INTENT_EXTRA_TRIP);
        trendingTrip = (TrendingItem) intent.getSerializableExtra(INTENT_EXTRA_TRENDING_TRIP);
        if (trip == null && trendingTrip != null) {
            trip = new Trip(trendingTrip);
        }
        if (trip == null) {
            trip = new Trip(Trip.DefaultType.trip);
        }

        // Existing trips get a working delete button and the edit title. New trips hide the whole
        // delete section, so delete_trip_button stays null for them.
        if (trip.isExistingTrip()) {
            delete_trip_button = (Button) findViewById(R.id.delete_trip_button);
            delete_trip_button.setOnClickListener(this);
            ((TextView) toolbar.findViewById(R.id.toolbarTitle)).setText(R.string.toolbar_edit_trip);
        } else {
            findViewById(R.id.delete_trip).setVisibility(View.GONE);
            ((TextView) toolbar.findViewById(R.id.toolbarTitle)).setText(R.string.toolbar_create_trip);
        }

        RelativeLayout preferencesButtonLayout = (RelativeLayout) findViewById(R.id.preferences_button_layout);
        preferencesButtonLayout.setOnClickListener(this);

        // Sizes the photo wrapper before any photo is loaded into it.
        setPlacePhotoHeight();

        where_button = (Button) findViewById(R.id.where_button);
        arrive_button = (Button) findViewById(R.id.arrive_button);
        depart_button = (Button) findViewById(R.id.depart_button);
        arriveLayout = (RelativeLayout) findViewById(R.id.arrive_layout);
        departLayout = (RelativeLayout) findViewById(R.id.depart_layout);
        tripPreferencesLayout = (RelativeLayout) findViewById(R.id.tripPreferencesLayout);
        to_month_text_view = (TextView) findViewById(R.id.to_month_text_view);
        to_day_text_view = (TextView) findViewById(R.id.to_day_text_view);
        from_month_text_view = (TextView) findViewById(R.id.from_month_text_view);
        from_day_text_view = (TextView) findViewById(R.id.from_day_text_view);
        from_year_text_view = (TextView) findViewById(R.id.from_year_text_view);
        to_year_text_view = (TextView) findViewById(R.id.to_year_text_view);


        radioTargetType = (RadioGroup) findViewById(R.id.radio_group_target_type);
        radioTargetGender = (RadioGroup) findViewById(R.id.radio_group_target_gender);
        radioPurpose = (RadioGroup) findViewById(R.id.radio_group_purpose);
        placePhoto = (ImageView) findViewById(R.id.place_photo);

        where_button.setOnClickListener(this);
        arrive_button.setOnClickListener(this);
        depart_button.setOnClickListener(this);
        // Get current date to initialize the date pickers
        calendar = Calendar.getInstance();

        arriveDP = new DatePickerDialog();
        departDP = new DatePickerDialog();

        // The slider spans ages 18 to 75, and its initial selection of 18 to 45 equals the
        // defaults of currentMinimumAge and currentMaximumAge.
        ageRangeSlider = new RangeSeekBar<Integer>(18, 75, this);
        ageRangeSlider.setSelectedMinValue(18);
        ageRangeSlider.setSelectedMaxValue(45);
        ageRangeSlider.setNotifyWhileDragging(true);
        ageRangeSlider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                TextView ageRangeTextView = (TextView) findViewById(R.id.age_range_text_view);
                // Accepts only ranges at least 5 years wide; otherwise it snaps back the thumb
                // that moved. Example: with 25–34 accepted, dragging the minimum to 30 fails 34 >=
                // 35, and since 25 < 30 the minimum returns to 25. The label always shows the
                // accepted pair.
                if (maxValue >= minValue + 5) {
                    currentMinimumAge = minValue;
                    currentMaximumAge = maxValue;
                } else if (currentMinimumAge < minValue) {
                    ageRangeSlider.setSelectedMinValue(currentMinimumAge);
                } else if (currentMaximumAge > maxValue) {
                    ageRangeSlider.setSelectedMaxValue(currentMaximumAge);
                }
                ageRangeTextView.setText(currentMinimumAge + " - " + currentMaximumAge);
            }
        });
        // The slider is built in code, so it is added to this placeholder container from the
        // layout.
        ViewGroup layout = (ViewGroup) findViewById(R.id.age_range_slider);
        layout.addView(ageRangeSlider);

        settingsDivider = findViewById(R.id.settings_divider);
        // The divider is hidden for existing trips, and toggleSettings only shows it again for new
        // trips.
        if (trip.isExistingTrip()) {
            settingsDivider.setVisibility(View.GONE);
        }

        settingsArrow = (ImageView) findViewById(R.id.button_match_arrow);
        settings = (RelativeLayout) findViewById(R.id.settings_layout);
        // The panel starts hidden, in step with showSettings being false.
        settings.setVisibility(View.GONE);

        // If an existing Trip is being edited OR the user is using a trending trip, load its settings,
        // otherwise load default settings.
        if (trip.isExistingTrip() || trendingTrip != null) {
            // Copies the trip's place, photo, choices, ages and dates into the widgets. New trips
            // instead get the defaults below, and updateDate sets both pickers to today.
            loadSettings();
        } else {
            where_button.setText(R.string.button_find_place);
            radioTargetType.check(R.id.radio_target_type_both);
            radioTargetGender.check(R.id.radio_target_gender_both);
            radioPurpose.check(R.id.radio_purpose_leisure);
            updateDate();
        }
    }

    /**
     * Sets the photo wrapper's height to 5/8 of the screen width using integer math. For example,
     * a width of 1080 px gives a height of 675 px.
     */
    private void setPlacePhotoHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int heightPixels = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        RelativeLayout placePhotoWrapper = (RelativeLayout) findViewById(R.id.place_photo_wrapper);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) placePhotoWrapper.getLayoutParams();
        params.height = screenWidth * 5 / 8;
        placePhotoWrapper.setLayoutParams(params);
    }

    private void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Opening the panel swaps the arrow, shows the settings and hides the divider. Closing it
     * reverses this, but brings the divider back only for new trips, consistent with onCreate
     * hiding it for existing ones.
     */
    private void toggleSettings() {
        if (showSettings == false) {
            Drawable d = getResources().getDrawable(R.drawable.ic_grey_arrow_down);
            settingsArrow.setImageDrawable(d);
            settings.setVisibility(View.VISIBLE);
            settingsDivider.setVisibility(View.GONE);
            showSettings = true;
        } else {
            Drawable d = getResources().getDrawable(R.drawable.ic_grey_arrow);
            settingsArrow.setImageDrawable(d);
            settings.setVisibility(View.GONE);
            if(trip.isNewTrip()) {
                settingsDivider.setVisibility(View.VISIBLE);
            }
            showSettings = false;
        }
    }

    /**
     * Sends a screen view to the analytics tracker every time the activity comes to the front, not
     * only on creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Setting screen name: " + SCREEN_NAME);
        mTracker.setScreenName(SCREEN_NAME);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Needs the pickers and slider created first, which onCreate does before calling it. The photo
     * falls back to default_place if loading fails.
     */
    private void loadSettings() {
        where_button.setText(trip.placeName);
        picasso.load(trip.placePhotoUrl).error(R.drawable.default_place).into(placePhoto);

        // Enum values not listed leave the radio group as it was.
        switch (trip.targetType) {
            case triprs:
                radioTargetType.check(R.id.radio_target_type_triprs);
                break;
            case locals:
                radioTargetType.check(R.id.radio_target_type_locals);
                break;
            case both:
                radioTargetType.check(R.id.radio_target_type_both);
                break;
            default:
                break;
        }

        switch (trip.targetGender) {
            case male:
                radioTargetGender.check(R.id.radio_target_gender_male);
                break;
            case female:
                radioTargetGender.check(R.id.radio_target_gender_female);
                break;
            case both:
                radioTargetGender.check(R.id.radio_target_gender_both);
                break;
            default:
                break;
        }

        switch (trip.purpose) {
            case work:
                radioPurpose.check(R.id.radio_purpose_work);
                break;
            case event:
                radioPurpose.check(R.id.radio_purpose_event);
                break;
            case fun:
                radioPurpose.check(R.id.radio_purpose_leisure);
                break;
            default:
                break;
        }

        // The fields are updated too, so the slider listener's snap-back and updateTrip both use
        // the trip's ages rather than the defaults.
        ageRangeSlider.setSelectedMinValue(trip.minimumAge);
        ageRangeSlider.setSelectedMaxValue(trip.maximumAge);
        currentMinimumAge = trip.minimumAge;
        currentMaximumAge = trip.maximumAge;
        TextView ageRangeTextView = (TextView) findViewById(R.id.age_range_text_view);
        ageRangeTextView.setText(trip.minimumAge + " - " + trip.maximumAge);

        // The picker takes zero-based months, the same numbering as Calendar.MONTH used in
        // updateDate, hence the - 1.
        arriveDP.initialize(listen, Helper.getLongYear(trip.tripStartDate), Helper.getShortMonth(trip.tripStartDate) - 1, Helper.getShortDay(trip.tripStartDate));
        departDP.initialize(listen, Helper.getLongYear(trip.tripEndDate), Helper.getShortMonth(trip.tripEndDate) - 1, Helper.getShortDay(trip.tripEndDate));
        // Refreshes the date labels, and may push departure forward if the stored dates are not in
        // order.
        updateDateTextViews();
    }

    /**
     * Updates the Trip object with the information displayed.
     */
    public void updateTrip() {
        // Ages come from the accepted fields rather than the slider, so a too-narrow drag that was
        // snapped back is never saved.
        trip.minimumAge = currentMinimumAge;
        trip.maximumAge = currentMaximumAge;

        // Unlike gender and purpose, an unmatched target type falls back to both instead of
        // leaving the trip's value unchanged.
        switch (radioTargetType.getCheckedRadioButtonId()) {
            case R.id.radio_target_type_triprs:
                trip.targetType = TargetType.triprs;
                break;
            case R.id.radio_target_type_locals:
                trip.targetType = TargetType.locals;
                break;
            default:
                trip.targetType = TargetType.both;
                break;
        }

        switch (radioTargetGender.getCheckedRadioButtonId()) {
            case R.id.radio_target_gender_male:
                trip.targetGender = TargetGender.male;
                break;
            case R.id.radio_target_gender_female:
                trip.targetGender = TargetGender.female;
                break;
            case R.id.radio_target_gender_both:
                trip.targetGender = TargetGender.both;
                break;
            default:
                break;
        }

        switch (radioPurpose.getCheckedRadioButtonId()) {
            case R.id.radio_purpose_work:
                trip.purpose = TripPurpose.work;
                break;
            case R.id.radio_purpose_event:
                trip.purpose = TripPurpose.event;
                break;
            case R.id.radio_purpose_leisure:
                trip.purpose = TripPurpose.fun;
                break;
            default:
                break;
        }
        // Dates are read from the pickers, which updateDateTextViews may have adjusted.
        trip.tripStartDate = Helper.getDateFromDatePickerDialog(arriveDP);
        trip.tripEndDate = Helper.getDateFromDatePickerDialog(departDP);
    }

    /**
     * Disables the done item, copies the widgets into the trip, and validates with canBeSaved. On
     * failure it shows a snackbar and re-enables the item.
     */
    public void onDoneClick() {
        doneButtonEnabled = false;
        updateTrip();
        if (!trip.canBeSaved()) {
            Snackbar.make(findViewById(R.id.Wrapper), R.string.toast_options_unset, Snackbar.LENGTH_SHORT).show();
            doneButtonEnabled = true;
        } else {
            String progressTitle;
            String progressSubtitle;
            final String successText;
            final String errorText;
            // Dialog and message texts depend on whether the trip is being edited or created.
            if (trip.isExistingTrip()) {
                progressTitle = getResources().getString(R.string.toolbar_edit_trip);
                progressSubtitle = getResources().getString(R.string.dialog_progress_edit_trip);
                successText = getResources().getString(R.string.toast_edit_trip_success);
                errorText = getResources().getString(R.string.toast_edit_trip_error);
            } else {
                progressTitle = getResources().getString(R.string.toolbar_create_trip);
                progressSubtitle = getResources().getString(R.string.dialog_progress_create_trip);
                successText = getResources().getString(R.string.toast_create_trip_success);
                errorText = getResources().getString(R.string.toast_create_trip_error);
            }
            // An indeterminate progress dialog stays up until the save callback dismisses it.
            progressDialog = ProgressDialog.show(this, progressTitle, progressSubtitle, true);
            trip.save(new Trip.SaveCallback() {
                @Override
                public void done(boolean success, String error) {
                    progressDialog.dismiss();
                    doneButtonEnabled = true;
                    if (!success) {
                        Log.e("trip.save", "error: " + error);
                        Snackbar.make(findViewById(R.id.Wrapper), errorText, Snackbar.LENGTH_LONG).show();
                    } else {
                        // On success the updated trip is returned under the "tripObject" extra
                        // with RESULT_OK before the activity finishes. On failure the screen stays
                        // open for another try.
                        Intent returnNewTrip = new Intent();
                        returnNewTrip.putExtra("tripObject", trip);
                        setResult(RESULT_OK, returnNewTrip);
                        Toast.makeText(getApplicationContext(), successText, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // All wired views share this dispatcher and are told apart by view id.
        switch (v.getId()) {
            case R.id.where_button:
                Intent findPlaceIntent = new Intent(this, FindPlaceActivity.class);
                startActivityForResult(findPlaceIntent, FIND_PLACE_REQUEST);
                break;

            case R.id.arrive_button:
                // Arrival may fall in the current or the next year, and not before the date
                // captured in onCreate.
                arriveDP.setYearRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + 1);
                arriveDP.setMinDate(calendar);
                arriveDP.show(getFragmentManager(), "datePicker");
                break;

            case R.id.depart_button:
                departDP.setYearRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + 1);
                // Departure's earliest allowed date is the currently selected arrival day, so it
                // must be recomputed on every tap.
                Calendar minDepartDate = Calendar.getInstance();
                CalendarDay arriveDay = arriveDP.getSelectedDay();
                minDepartDate.set(arriveDay.getYear(), arriveDay.getMonth(), arriveDay.getDay());
                departDP.setMinDate(minDepartDate);
                departDP.show(getFragmentManager(), "datePicker");
                break;

            case R.id.preferences_button_layout:
                toggleSettings();
                break;
            // This id only has a listener for existing trips. The confirmation message is
            // formatted with the trip's place name, and only the positive button goes on to
            // delete.
            case R.id.delete_trip_button:
                String confirmDelete = String.format(getResources().getString(R.string.dialog_confirm_delete_trip), trip.placeName);
                mMaterialDialog = new MaterialDialog(this)
                        .setMessage(confirmDelete)
                        .setPositiveButton(R.string.action_delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mMaterialDialog.dismiss();
                                deleteTrip();
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mMaterialDialog.dismiss();
                            }
                        });
                mMaterialDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a progress dialog while the backend deletes the trip. On failure it dismisses the
     * dialog and shows a snackbar; on success it shows a toast and finishes without setting a
     * result.
     */
    public void deleteTrip() {
        progressDialog = ProgressDialog.show(CreateTripActivity.this, "", getResources().getString(R.string.dialog_progress_delete_trip), true);
        TriprApplication.getBackend().deleteTrip(trip, new Backend.DeleteTripCallback() {
            @Override
            public void done(boolean success, String error) {
                if (!success) {
                    Log.e("deleteTrip", error);
                    progressDialog.dismiss();
                    Snackbar.make(findViewById(R.id.Wrapper), R.string.toast_delete_trip_error, Snackbar.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.toast_delete_trip_success, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only handles the place search when it succeeded and returned data. The button shows
        // destinationName whether the result is a place or an event.
        if (requestCode == FIND_PLACE_REQUEST && resultCode == RESULT_OK && data != null) {
            where_button.setText(data.getStringExtra("destinationName"));
            if (data.hasExtra("newPlaceId")) {
                // Result is a place. It replaces an event chosen before, so the event id is cleared.
                trip.placeId = data.getStringExtra("newPlaceId");
                // An earlier event id is dropped, the purpose switches to leisure, and both dates
                // reset to today.
                trip.eventId = null;
                radioPurpose.check(R.id.radio_purpose_leisure);
                updateDate();
                // Fetch photo url of just set destination
                TriprApplication.getBackend().getDestinationPhoto(trip, new Backend.GetDestinationPhotoCallback() {
                    @Override
                    public void done(boolean success, String photoUrl, String error) {
                        if (!success) {
                            picasso.load(R.drawable.default_place).into(placePhoto);
                            Log.e(TAG, error);
                            return;
                        }
                        picasso.load(photoUrl).error(R.drawable.default_place).into(placePhoto);
                    }
                });

            } else if (data.hasExtra("newEventId")) {
                // Result is an event.
                trip.eventId = data.getStringExtra("newEventId");
                // An event sets the purpose to event and takes its dates and photo URL straight
                // from the result extras.
                radioPurpose.check(R.id.radio_purpose_event);
                String startDate = data.getStringExtra("eventStartDate");
                String endDate = data.getStringExtra("eventEndDate");
                updateDate(startDate, endDate);
                String photoUrl = data.getStringExtra("photo");
                picasso.load(photoUrl).error(R.drawable.default_place).into(placePhoto);
            }
        }
    }

    /**
     * Parses the event's date strings with Helper.dateFromString and loads them into the pickers,
     * using the same zero-based month conversion as loadSettings.
     */
    private void updateDate(String eventStartDate, String eventEndDate) {
        Date startDate = Helper.dateFromString(eventStartDate);
        Date endDate = Helper.dateFromString(eventEndDate);

        arriveDP.initialize(CreateTripActivity.this, Helper.getLongYear(startDate), Helper.getShortMonth(startDate) - 1, Helper.getShortDay(startDate));
        departDP.initialize(CreateTripActivity.this, Helper.getLongYear(endDate), Helper.getShortMonth(endDate) - 1, Helper.getShortDay(endDate));

        updateDateTextViews();
    }

    /**
     * Resets both pickers to the date captured in onCreate, not to the moment of the call.
     */
    private void updateDate() {
        arriveDP.initialize(CreateTripActivity.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        departDP.initialize(CreateTripActivity.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        updateDateTextViews();
    }

    /**
     * Compares year, then month, then day, and treats equal dates as after. For example, with the
     * same year and month, days 10 and 10 give true, while days 9 and 10 give false.
     */
    public boolean isAfter(CalendarDay picked, CalendarDay departureDate) {
        if (picked.getYear() > departureDate.getYear()) {
            return true;
        } else if (picked.getYear() >= departureDate.getYear()) {
            if (picked.getMonth() > departureDate.getMonth()) {
                return true;
            } else if (picked.getMonth() >= departureDate.getMonth()) {
                if (picked.getDay() >= departureDate.getDay()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
        updateDateTextViews();
    }

    /**
     * Will be invoked when the user makes changes to the dates fields, and when the activity is first started.
     */
    private void updateDateTextViews() {
        CalendarDay arriveDate = arriveDP.getSelectedDay();
        CalendarDay departDate = departDP.getSelectedDay();

        from_day_text_view.setText(String.valueOf(arriveDate.getDay()));
        from_month_text_view.setText(Helper.getMediumMonth(arriveDate.getMonth() + 1));
        from_year_text_view.setText(String.valueOf(arriveDate.getYear()));
        if (isAfter(arriveDate, departDate)) {
            // The arrival date is rebuilt as a zero-padded dd-MM-yyyy string and parsed back. For
            // example, day 28 with month index 0 becomes "28-01-" plus the year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            Calendar cal = Calendar.getInstance();

            try {
                int day = arriveDate.getDay();
                int month = arriveDate.getMonth() + 1;
                int year = arriveDate.getYear();
                String dayStr;
                String monthStr;

                // Padding keeps single-digit days and months matching the two-digit fields of the
                // pattern.
                if (day <= 9)
                    dayStr = "0" + String.valueOf(day);
                else
                    dayStr = String.valueOf(day);

                if (month <= 9)
                    monthStr = "0" + String.valueOf(month);
                else
                    monthStr = String.valueOf(month);

                String dateString = dayStr + "-" + monthStr + "-" + String.valueOf(year);
                cal.setTime(dateFormat.parse(dateString));
                // Calendar.add carries across month and year ends. For example, the 28th of a
                // 31-day month plus 7 lands on the 4th of the next month.
                cal.add(Calendar.DATE, 7);

                // The departure picker is re-initialized so that updateTrip and later label
                // refreshes see the moved date.
                departDP.initialize(CreateTripActivity.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                to_day_text_view.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                to_month_text_view.setText(Helper.getMediumMonth(cal.get(Calendar.MONTH) + 1));
                to_year_text_view.setText(String.valueOf(cal.get(Calendar.YEAR)));
            } catch (Exception e) {
                // If parsing fails, departure keeps its old value and its labels are not
                // refreshed.
                e.printStackTrace();
            }
        } else {
            // Departure is already later than arrival, so its own selected day is shown.
            to_day_text_view.setText(String.valueOf(departDate.getDay()));
            to_month_text_view.setText(Helper.getMediumMonth(departDate.getMonth() + 1));
            to_year_text_view.setText(String.valueOf(departDate.getYear()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the done item.
        getMenuInflater().inflate(R.menu.menu_createtrip, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_doneButton:
                // While a save is running, the done item returns false and does nothing. Other
                // items go to the default handling.
                if (doneButtonEnabled) {
                    onDoneClick();
                    return true;
                }
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

}
