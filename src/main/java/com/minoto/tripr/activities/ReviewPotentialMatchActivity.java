/*
 * Shows potential travel matches one at a time, as a swipeable card over a scrolling detail page,
 * and sends each left or right decision to the backend. Matches come either from a single match
 * passed in the intent or from repeated backend queries for a trip. They wait in values, and
 * populateDetails copies the head of that queue into the one-item swipe list and fills the detail
 * views. A swipe fades an overlay in, blocks touches and starts a cross or tick call. The end of
 * that fade shows the next queued match, and the fling adapter's callbacks fade the overlay out
 * and restore touches. processingCall keeps one fetch in flight, and the tick and cross counters
 * let the screen close only after pending calls have returned.
 */
package com.minoto.tripr.activities;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.layer.sdk.messaging.Conversation;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.minoto.tripr.R;
import com.minoto.tripr.adapters.ProfileFlingAdapter;
import com.minoto.tripr.adapters.UsersListGridView;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.LayerController;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.interfaces.ProfileFlingCallback;
import com.minoto.tripr.layer.MessagesActivity;
import com.minoto.tripr.models.Like;
import com.minoto.tripr.models.Match;
import com.minoto.tripr.models.Profile;
import com.minoto.tripr.models.SmallProfile;
import com.minoto.tripr.models.Trip;
import com.minoto.tripr.ui.LockableScrollView;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

public class ReviewPotentialMatchActivity extends AppCompatActivity implements View.OnClickListener, SwipeFlingAdapterView.onFlingListener {

    public static final String TAG = ReviewPotentialMatchActivity.class.getSimpleName();
    public static final String INTENT_EXTRA_SPECIFIC_MATCH = "specificMatch";
    public static final String INTENT_EXTRA_TRIP = "trip";
    /**
     * Adapter that draws the single card from valuesForSwipeAdapter; its callbacks end each swipe
     * transition.
     */
    ProfileFlingAdapter arrayAdapter;
    UsersListGridView connectionsAdapter;
    Animation fadeIn, fadeOut;
    ImageButton tickBtn, crossBtn;
    SwipeFlingAdapterView flingContainer;
    LockableScrollView scrollView;
    private LinearLayout coverPhotoWrapper;
    RelativeLayout loadScreen;
    RelativeLayout workLayout;
    ProgressWheel wheel;
    ImageView fadeOutScreen;
    private RelativeLayout educationLayout;
    private RelativeLayout tagsLayout;
    private RelativeLayout bioLayout;
    private RelativeLayout crossoverLayout;
    private TextView nameOfUserTV;
    private ImageView profilePicIV;
    private ImageView coverPhotoIV, coverPhotoRIV;
    private ImageView whiteGradientIV;
    private TextView lastActiveTV;
    private TextView locationOfUserTV;
    private TextView tagsTV;
    private TextView bioTV;
    private TextView educationTV;
    private TextView workTV;
    private TextView mutualTV;
    private TextView crossoverTV;
    private GridView connectionsGrid;
    private HorizontalScrollView connectionsHorizontalScrollView;
    private List<Match> matches;
    private ImageView  purpose_icon;
    private TextView purpose_text;
    private TextView date_text;
    /**
     * Ids of every match queued in this session, sent with each getMatch request.
     */
    private List<String> excludedUserIds;
    //boolean which freezes screen
    boolean freezed_flag = false;
    /**
     * Width of one mutual-connection cell in density-independent units; multiplied by density to
     * get the grid's pixel width.
     */
    private int width;
    private TextView numberOfTrips;
    private float density;
    private LinearLayout likesLayout;
    //boolean used to prevent too many calls to the server at a time.
    boolean processingCall = false;
    /**
     * Count of tick requests still awaiting a reply. It is raised before each call and lowered
     * once on every reply path, so finishIfNeeded can wait for it.
     */
    int tickMatchInProgress = 0;
    int crossMatchInProgress = 0;
    /**
     * Set once the queue runs empty with no fetch pending; the activity then closes as soon as
     * both in-progress counters are at zero.
     */
    boolean shouldFinish = false;
    //matches waiting to be reviewed, the first one is shown
    List<Match> values = null;
    /**
     * One-element list fed to the fling adapter, holding the same match as the head of values;
     * populateDetails clears and refills it.
     */
    List<Match> valuesForSwipeAdapter = null;
    // mutual connections of the shown match
    List<SmallProfile> connectionsArr;
    private Trip trip;
    private Match specificMatch;
    /**
     * Stays true for the activity's life even after specificMatch is cleared, so later fetches
     * never fall back to the backend query.
     */
    private boolean specificMatchMode = false;
    /**
     * Match currently on screen; the menu, the trips map link and the messaging flow all read it.
     */
    private Match match;
    private Tracker mTracker;
    private TextView crossoverLocation;
    Toolbar toolbar;
    RelativeLayout mainWrapper;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_potential_match);

        TriprApplication application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();


        // Both extras are optional; a non-null specificMatch switches the screen to showing only
        // that one match.
        trip = (Trip) getIntent().getSerializableExtra(INTENT_EXTRA_TRIP);
        excludedUserIds = new ArrayList<>();
        specificMatch = (Match) getIntent().getSerializableExtra(INTENT_EXTRA_SPECIFIC_MATCH);
        if (specificMatch != null) specificMatchMode = true;
        // Views, lists and adapters must exist before download, because the fetch callback writes
        // into values and the views.
        initializeViews();
        setToolbar();
        // The load screen and spinner stay up until the first match arrives; addNewMatch or
        // addSpecificMatch hides them.
        loadScreen.setVisibility(View.VISIBLE);
        wheel = (ProgressWheel) findViewById(R.id.progress_wheel_trips);
        wheel.spin();
        download();
    }

    private void setToolbar () {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        crossoverLocation = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        // The title falls back to empty, and a specific match's place overrides the trip's: a trip
        // at "Paris" with a specific match at "Lyon" shows "Lyon".
        String title = "";
        if (trip != null) title = trip.placeName;
        if (specificMatch != null) title = specificMatch.placeName;
        crossoverLocation.setText(title);
    }

    private void initializeEffects () {
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
        // The fade-in runs when a card leaves. It raises the overlay at its start, and at its end
        // loads the next queued match, if there is one, beneath the overlay.
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart (Animation animation) {
                fadeOutScreen.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat (Animation animation) {
            }

            @Override
            public void onAnimationEnd (Animation animation) {
                if (!values.isEmpty()) populateDetails();
            }
        });

        // The fade-out is started from the fling adapter's callbacks and hides the overlay when it
        // finishes.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart (Animation animation) {
            }

            @Override
            public void onAnimationRepeat (Animation animation) {
            }

            @Override
            public void onAnimationEnd (Animation animation) {
                fadeOutScreen.setVisibility(View.GONE);
            }
        });
    }

    public void initializeViews () {
        fadeOutScreen = (ImageView) findViewById(R.id.fadeOutScreen);
        // The overlay starts visible, so the empty detail page stays hidden until the first
        // adapter callback fades it out.
        fadeOutScreen.setVisibility(View.VISIBLE);
        initializeEffects();
        //initializes detail layouts
        educationLayout = (RelativeLayout) findViewById(R.id.potmat_education_layout);
        workLayout = (RelativeLayout) findViewById(R.id.potmat_work_layout);
        tagsLayout = (RelativeLayout) findViewById(R.id.potmat_tags_layout);
        bioLayout = (RelativeLayout) findViewById(R.id.potmat_bio_layout);
        likesLayout = (LinearLayout) findViewById(R.id.likes_wrapper);
        crossoverLayout = (RelativeLayout) findViewById(R.id.potmat_crossover_layout);
        nameOfUserTV = (TextView) findViewById(R.id.nameOfUserTV);
        locationOfUserTV = (TextView) findViewById(R.id.locationOfUserTV);
        lastActiveTV = (TextView) findViewById(R.id.lastActiveTV);
        date_text = (TextView) findViewById(R.id.date_text);
        tagsTV = (TextView) findViewById(R.id.textview_potmat_tags);
        bioTV = (TextView) findViewById(R.id.textview_potmat_bio);
        educationTV = (TextView) findViewById(R.id.textview_potmat_education);
        mutualTV = (TextView) findViewById(R.id.textview_potmat_connections);
        crossoverTV = (TextView) findViewById(R.id.textview_potmat_crossover);
        workTV = (TextView) findViewById(R.id.textview_potmat_work);
        coverPhotoIV = (ImageView) findViewById(R.id.coverPhotoIV);
        coverPhotoRIV = (ImageView) findViewById(R.id.coverPhotoRotateIV);
        profilePicIV = (ImageView) findViewById(R.id.profilePicIV);
        purpose_icon = (ImageView) findViewById(R.id.purpose_icon);
        purpose_text = (TextView) findViewById(R.id.purpose_text);
        tickBtn = (ImageButton) findViewById(R.id.tickBTN);
        crossBtn = (ImageButton) findViewById(R.id.crossBTN);
        tickBtn.setOnClickListener(this);
        crossBtn.setOnClickListener(this);

        scrollView = (LockableScrollView) findViewById(R.id.review_scrollview);
        coverPhotoWrapper = (LinearLayout) findViewById(R.id.coverPhotoWrapper);
        whiteGradientIV = (ImageView) findViewById(R.id.white_gradient_imageview);
        mainWrapper = (RelativeLayout) findViewById(R.id.potmat_main_contents_layout);
        // These three areas unlock the otherwise locked scroll view while they are touched; see
        // customScrollOnTouchListener.
        coverPhotoWrapper.setOnTouchListener(new customScrollOnTouchListener());
        whiteGradientIV.setOnTouchListener(new customScrollOnTouchListener());
        mainWrapper.setOnTouchListener(new customScrollOnTouchListener());

        numberOfTrips = (TextView) findViewById(R.id.trips_text);

        // values and valuesForSwipeAdapter must be created before the adapter, which is built over
        // the latter list.
        matches = new ArrayList<>();
        values = new ArrayList<>();
        valuesForSwipeAdapter = new ArrayList<>();

        arrayAdapter = new ProfileFlingAdapter(this, valuesForSwipeAdapter, new ProfileFlingCallback() {
            @Override
            public void onSuccess () {
                scrollView.scrollTo(0, 0);
                fadeOutScreen.setVisibility(View.VISIBLE);
                fadeOutScreen.startAnimation(fadeOut);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            @Override
            public void onError (String error) {
                scrollView.scrollTo(0, 0);
                fadeOutScreen.startAnimation(fadeOut);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });

        //set the listener and the adapter
        flingContainer = (SwipeFlingAdapterView) findViewById(R.id.flingAdapterView);
        flingContainer.init(this, arrayAdapter);
        // Tapping the card opens the photo gallery for that user, or shows a snackbar when the
        // match has no photos.
        flingContainer.setOnItemClickListener((position, object) -> {
            Match match = valuesForSwipeAdapter.get(position);
            if (!match.photoUrls.isEmpty()) {
                Intent intent = new Intent(getApplicationContext(), GalleryViewPagerActivity.class);
                intent.putExtra("userId", match.matchId);
                startActivity(intent);
            } else {
                Snackbar.make(findViewById(R.id.frame_layout), R.string.toast_no_photos, Snackbar.LENGTH_SHORT).show();
            }
        });

        connectionsGrid = (GridView) findViewById(R.id.users_grid);
        connectionsHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.connections_horizontalScrollView);
        connectionsArr = new ArrayList<> ();

        // The grid is sized to hold all connections in one row of fixed-width columns: with 3
        // connections at density 2.0 it is 80 * 3 * 2.0 = 480 pixels. The list is still empty
        // here, so the width and column count start at zero until populateDetails resizes the
        // grid.
        width = 80;
        int size = connectionsArr.size();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        int totalWidth = (int) ((width * size) * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        connectionsGrid.setLayoutParams(params);
        connectionsGrid.setNumColumns(size);
        connectionsGrid.setFocusable(false);
        connectionsAdapter = new UsersListGridView(this, connectionsArr, R.layout.connected_via_list_item);
        connectionsGrid.setAdapter(connectionsAdapter);

        // Tapping a mutual connection opens that user's profile.
        connectionsGrid.setOnItemClickListener((parent, view, position, id) -> {
            Intent i = new Intent(this, OtherPersonsProfileActivity.class);
            i.putExtra("userId", connectionsArr.get(position).userId);
            startActivity(i);
        });

        // loadScreen is looked up last, and onCreate reads it only after this method returns.
        loadScreen = (RelativeLayout) findViewById(R.id.loadScreen);
    }

    @Override
    protected void onResume () {
        super.onResume();
        if (scrollView != null) {
            // The scroll view is locked on every resume so that vertical drags go to the card; the
            // touch listener unlocks it only while the detail areas are held.
            scrollView.setScrollingEnabled(false);
        }

        mTracker.setScreenName("ReviewPotentialMatchScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void download () {
        // Starts the first fetch; onAdapterAboutToEmpty starts the later ones.
        addNewMatch();
    }

    public void tickMatch (final Match match) {
        tickMatchInProgress++;
        // A non-null connection in the reply opens MatchActivity with it. Every path, whether
        // failure, no connection or connection, lowers the counter exactly once and then checks
        // whether the activity should close.
        TriprApplication.getBackend().tickMatch(match, (success, connection, error) -> {
            if (!success) {
                Log.e("tickMatch", "tickMatch error: " + error);
                tickMatchInProgress--;
                finishIfNeeded();
            } else {
                if (connection == null) {
                    tickMatchInProgress--;
                    finishIfNeeded();
                } else {
                    // The Layer provider is refreshed before MatchActivity starts, and the
                    // activity starts even if the refresh fails; the failure is only logged.
                    TriprApplication.getLayerController().getProvider().refresh((providerSuccess, providerError) -> {
                        if (!providerSuccess)
                            Log.e("provider", "error refreshing provider: " + providerError);
                        Intent matchIntent = new Intent(getApplicationContext(), MatchActivity.class);
                        matchIntent.putExtra("Connection", connection);
                        startActivity(matchIntent);
                        tickMatchInProgress--;
                        finishIfNeeded();
                    });
                }
            }
        });
    }

    public void crossMatch (Match match) {
        crossMatchInProgress++;
        // A failure is only logged. Either way the counter drops and finishIfNeeded runs, so a
        // failed cross never holds the screen open.
        TriprApplication.getBackend().crossMatch(match, (success, error) -> {
            if (!success) {
                Log.e("crossMatch", "crossMatch error: " + error);
            } else {
                Log.d("crossMatch", "crossed match successfully");
            }
            crossMatchInProgress--;
            finishIfNeeded();
        });
    }

    private void finishIfNeeded () {
        // Checked after each tick or cross reply, so a pending close waits until every outstanding
        // reply, including a MatchActivity launch, has been handled.
        if (shouldFinish && tickMatchInProgress <= 0 && crossMatchInProgress <= 0) {
            finish();
        }
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.crossBTN:
                try {
                    // The buttons drive the top card directly, so a press ends in the same exit
                    // callbacks and backend calls as a swipe.
                    flingContainer.getTopCardListener().selectLeft();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
            case R.id.tickBTN:
                try {
                    flingContainer.getTopCardListener().selectRight();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
        }
    }

    public void populateDetails () {
        // An empty queue closes the screen. Otherwise the head of values becomes match and is
        // mirrored as the only swipe item, so the card and the details describe the same user.
        if (values.isEmpty()) {
            finish();
        } else {
            match = values.get(0);
            TriprApplication.getPicasso().load(match.hometownPhotoUrl).into(coverPhotoIV);
            TriprApplication.getPicasso().load(match.hometownPhotoUrl).into(coverPhotoRIV);
            valuesForSwipeAdapter.clear();
            valuesForSwipeAdapter.add(match);
            arrayAdapter.notifyDataSetChanged();
            locationOfUserTV.setText(match.hometownAddress);
            String text = match.fullName.trim() + ", " + match.age;
            nameOfUserTV.setText(text);
            lastActiveTV.setText(Profile.getLastActiveStatus(this, match.lastActive));
            // Builds the overlap range from the day and month parts of both dates, with a space
            // between day and month and " - " between the two dates.
            String date = Helper.getShortDayString(match.overlapStartDate) +
                    " " + Helper.getMediumMonthString(match.overlapStartDate) + " - " + Helper.getShortDayString(match.overlapEndDate) +
                    " " + Helper.getMediumMonthString(match.overlapEndDate);
            date_text.setText(date);
            // A purpose that has no case here leaves the icon as it was.
            switch (match.purpose) {
                case work:
                    purpose_icon.setImageResource(R.drawable.work);
                    break;
                case event:
                    purpose_icon.setImageResource(R.drawable.event);
                    break;
                case local:
                    purpose_icon.setImageResource(R.drawable.local);
                    break;
                case fun:
                    purpose_icon.setImageResource(R.drawable.fun);
                    break;
            }
            purpose_text.setText(Helper.capitalizeString(match.purpose.toString()));
            // countriesVisited is a string; only a value that parses to exactly 1 gets the
            // singular, e.g. "1 Trip", but "0 Trips" and "4 Trips".
            if (Integer.parseInt(match.countriesVisited) == 1) {
                numberOfTrips.setText(match.countriesVisited + " Trip");
            } else {
                numberOfTrips.setText(match.countriesVisited + " Trips");
            }

            // The listener reads the field match when it is clicked, so it opens the trips map for
            // whoever is shown then; each call replaces it.
            findViewById(R.id.trips_wrapper).setOnClickListener(v -> {
                Intent intent = new Intent(this, TripsMapActivity.class);
                intent.putExtra("match", match);
                startActivity(intent);
            });

            // Each optional section is shown only when its text is non-empty according to
            // Helper.empty, and hidden otherwise, so no text from the previous match stays
            // visible.
            String tagsText = match.getTagsText();
            if (!Helper.empty(tagsText)) {
                tagsTV.setText(tagsText);
                tagsLayout.setVisibility(View.VISIBLE);
            } else {
                tagsLayout.setVisibility(View.GONE);
            }

            if (!Helper.empty(match.placeName)) {
                crossoverTV.setText(match.placeName);
                crossoverLayout.setVisibility(View.VISIBLE);
            } else {
                crossoverLayout.setVisibility(View.GONE);
            }

            if (!Helper.empty(match.bio)) {
                bioTV.setText(match.bio);
                bioLayout.setVisibility(View.VISIBLE);
            } else {
                bioLayout.setVisibility(View.GONE);
            }

            if (!Helper.empty(match.education)) {
                educationTV.setText(match.education);
                educationLayout.setVisibility(View.VISIBLE);
            } else {
                educationLayout.setVisibility(View.GONE);
            }

            if (!Helper.empty(match.workplace)) {
                workTV.setText(match.workplace);
                workLayout.setVisibility(View.VISIBLE);
            } else {
                workLayout.setVisibility(View.GONE);
            }


            //initializes connectedviaTV
            mutualTV.setText(match.connectionType);

            //initializes connections

            connectionsArr.clear();
            // connectionsArr is refilled in place because connectionsAdapter was built over this
            // same list. The grid's column count and pixel width are then recomputed as in
            // initializeViews.
            connectionsArr.addAll(match.mutualFriends);
            connectionsGrid.setNumColumns(connectionsArr.size());
            int totalWidth = (int) ((width * connectionsArr.size()) * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            connectionsGrid.setLayoutParams(params);
            connectionsAdapter.notifyDataSetChanged();

            if (match.mutualFriends.size() > 0) {
                findViewById(R.id.users_horizontalScrollView).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.users_horizontalScrollView).setVisibility(View.GONE);
            }

            // The likes section is hidden first and shown only when there are shared likes, so a
            // match without likes never keeps the previous match's chips.
            findViewById(R.id.potmat_likes_layout).setVisibility(View.GONE);
            if (!match.sharedLikes.isEmpty()) {
                ((TextView) findViewById(R.id.textview_potmat_likes_title)).setText(match.sharedLikesText);
                findViewById(R.id.potmat_likes_layout).setVisibility(View.VISIBLE);
                populateLikes(match.sharedLikes);
            }
        }
    }

    private void populateLikes (List<Like> likes) {
        // Lays out the like chips in horizontal rows and starts a new row whenever the running
        // width would pass maxWidth.
        Point size = new Point();getWindowManager().getDefaultDisplay().getSize(size);
        likesLayout.removeAllViews();

        ImageView icon = (ImageView) findViewById(R.id.icon_potmat_likes);
        icon.measure(0, 0);

        // The room in each row is the screen width minus three icon widths, e.g. 1080 - 3 * 96 =
        // 792 pixels.
        int maxWidth = size.x - icon.getMeasuredWidth()*3;



        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout newLinearLayout = new LinearLayout(this);
        newLinearLayout.setLayoutParams(params);
        newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        int currentWidth = 0;
        for (Like like : likes) {
            TextView likeTV = new TextView(this);

            likeTV.setText(like.name);

            likeTV.setBackgroundDrawable(getResources().getDrawable(R.drawable.like_background));
            likeTV.setTextColor(getResources().getColor(R.color.lightblue));
            likeTV.setSingleLine(true);
            likeTV.setEllipsize(TextUtils.TruncateAt.END);
            likeTV.setPadding(10, 2, 25, 2);

            // measure(0, 0) passes unspecified size specs, which gives each chip its natural
            // single-line width.
            likeTV.measure(0,0);
            currentWidth += likeTV.getMeasuredWidth();

            // With maxWidth 792 and chips 300 wide, the first two fit (300, then 600). The third
            // makes 900, so the full row is added, a new padded row starts with that chip, and the
            // running width resets to 300.
            if( currentWidth <= maxWidth){
                newLinearLayout.addView(likeTV);
            }else{
                likesLayout.addView(newLinearLayout);
                newLinearLayout = new LinearLayout(this);
                newLinearLayout.setLayoutParams(params);
                newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                newLinearLayout.setPadding(0, 10, 0, 0);
                newLinearLayout.addView(likeTV);
                currentWidth = likeTV.getMeasuredWidth();
            }
        }

        // The last row is added only when it holds some width, so an empty list adds nothing.
        if (currentWidth != 0) likesLayout.addView(newLinearLayout);
    }

    @Override
    public void removeFirstObjectInAdapter () {
        // Drops the swiped match from the queue. If that empties the queue and no fetch is
        // pending, touches are restored, the user is told there is no one left, and shouldFinish
        // is set. The activity then closes when the next tick or cross reply calls finishIfNeeded.
        if (!values.isEmpty()) {
            values.remove(0);
            if (values.isEmpty() && !processingCall) {
                unfreezeScreen();
                Toast.makeText(getApplicationContext(), R.string.toast_no_more_people, Toast.LENGTH_LONG).show();
                shouldFinish = true;
            }
        }
    }

    @Override
    public void onLeftCardExit (Object o) {
        // A left swipe fades the overlay in and blocks all window touches until an adapter
        // callback clears the flag. It then sends the cross to the backend and logs an analytics
        // event.
        fadeOutScreen.startAnimation(fadeIn);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        crossMatch((Match) o);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Gesture").setAction("Swipe").setLabel("Left").build());
    }

    @Override
    public void onRightCardExit (Object o) {
        // Same transition as a left swipe, but it sends a tick, which may open MatchActivity.
        fadeOutScreen.startAnimation(fadeIn);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        tickMatch((Match) o);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Gesture").setAction("Swipe").setLabel("Right").build());
    }

    private void addSpecificMatch () {
        if (specificMatch != null) {
            // The same add step runs at once or after loading. It queues the match, records its id
            // and sets the toolbar title, then clears specificMatch so the match is added only
            // once. It shows the match if the queue held nothing else, then hides the load screen
            // and clears processingCall.
            Helper.SimpleLambda add = () -> {
                values.add(specificMatch);
                excludedUserIds.add(specificMatch.matchId);
                crossoverLocation.setText(specificMatch.placeName);
                specificMatch = null;
                if (values.size() == 1) {
                    populateDetails();
                }
                unfreezeScreen();
                wheel.stopSpinning();
                loadScreen.setVisibility(View.GONE);
                processingCall = false;
            };

            if (!specificMatch.needsLoading()) add.execute();
            else {
                // A failed load closes the screen, since this mode has no other match to show.
                specificMatch.load((success, error) -> {
                    if (!success) {
                        Log.e(TAG, "addSpecificMatch error: specificMatch load error: " + error);
                        finish();
                    } else {
                        add.execute();
                    }
                });
            }
        }
    }

    public void addNewMatch () {
        // processingCall keeps one request in flight; a call made while one is pending does
        // nothing.
        if (!processingCall) {
            processingCall = true;
            // The screen is frozen and the spinner run only when nothing is queued; while a match
            // is on show, the fetch runs in the background.
            if (values.size() < 1) {
                freezeScreen();
                wheel.spin();
            }
            if (specificMatchMode) {
                if (specificMatch != null) {
                    addSpecificMatch();
                } else {
                    // Once the one specific match has been added, further calls only clear the
                    // flag, and close the screen if the queue is empty.
                    processingCall = false;
                    if (values.isEmpty()) finish();
                }
            } else {
                // Every id queued so far is sent with the request. A failure or a null match
                // unfreezes the screen and clears the flag; the screen closes with a message only
                // when the queue is empty, and otherwise the current match stays.
                TriprApplication.getBackend().getMatch(trip, excludedUserIds, (success, match, error) -> {
                    if (!success) {
                        unfreezeScreen();
                        processingCall = false;
                        if (values.isEmpty()) {
                            Snackbar.make(findViewById(R.id.frame_layout), R.string.toast_matches_error, Snackbar.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        if (match == null) {
                            unfreezeScreen();
                            processingCall = false;
                            if (values.isEmpty()) {
                                Snackbar.make(findViewById(R.id.frame_layout), R.string.toast_no_more_people, Snackbar.LENGTH_LONG).show();
                                finish();
                            }
                        } else {
                            try {
                                // Fetching warms Picasso's cache so the images are ready when this
                                // match reaches the front of the queue; any exception is only
                                // logged.
                                TriprApplication.getPicasso().load(match.hometownPhotoUrl).fetch();
                                TriprApplication.getPicasso().load(match.profilePictureUrl).fetch();
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                            values.add(match);
                            excludedUserIds.add(match.matchId);

                            // A match that lands in an empty queue is shown at once. Otherwise it
                            // waits behind the current one until the fade-in after a swipe calls
                            // populateDetails.
                            if (values.size() == 1) {
                                populateDetails();
                            }
                            unfreezeScreen();
                            wheel.stopSpinning();
                            loadScreen.setVisibility(View.GONE);
                            processingCall = false;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAdapterAboutToEmpty (int itemsInAdapter) {
        // Called by the fling view when its card count runs low; with a one-item list, this
        // fetches the next match while the current card is still shown.
        addNewMatch();
    }

    @Override
    public void onScroll (float v) {
        //v will be - when swiping to left and + when swiping to right
        if (v < -0.4) {
            // The overlays switch at a swipe fraction of 0.4 in either direction: -0.5 shows only
            // the no overlay, 0.5 only the yes overlay, and any value in between hides both.
            flingContainer.findViewById(R.id.no_overlay).setVisibility(View.VISIBLE);
        } else {
            flingContainer.findViewById(R.id.no_overlay).setVisibility(View.GONE);
        }
        if (v > 0.4) {
            flingContainer.findViewById(R.id.yes_overlay).setVisibility(View.VISIBLE);
        } else {
            flingContainer.findViewById(R.id.yes_overlay).setVisibility(View.GONE);
        }
    }

    private void freezeScreen () {
        // freezed_flag stops repeated freezes, and freezing happens only while at most one match
        // is queued. FLAG_NOT_TOUCHABLE makes the window ignore all touches until it is cleared.
        if (!freezed_flag && values.size() <= 1) {
            freezed_flag = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void unfreezeScreen () {
        // Clears the flag unconditionally, which also lifts a block set on card exit.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        freezed_flag = false;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.menu_review_potential_match, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem messageItem = menu.findItem(R.id.action_start_conversation);

        // The message item shows only for matches with a degree below 3, which for integers is the
        // same rule as the degree <= 2 check before messaging.
        if (match != null && match.degree < 3) {
            messageItem.setVisible(true);
        } else {
            messageItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reportUser:
                // Reports the user on the visible card and passes this activity to the backend
                // call.
                TriprApplication.getBackend().reportUser(valuesForSwipeAdapter.get(0).matchId, this);
                break;
            case R.id.action_start_conversation:
                if (match != null && match.degree <= 2)
                    messageUser();
                break;
        }
        return true;
    }

    private void writeMessageToSendDialog (LayerController.CreateConversationForParticipantIdCallback callback) {
        // Asks for a first message. Send creates a Layer conversation with the shown match and
        // passes the result to callback; Cancel closes the dialog without calling it.
        MaterialDialog materialDialog = new MaterialDialog(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_message, null);
        materialDialog.setView(dialogView);
        EditText contentView = (EditText) dialogView.findViewById(R.id.message_ET);

        materialDialog.setPositiveButton(getString(R.string.send_button), v -> {
            String message = contentView.getText().toString();
            TriprApplication.getLayerController().createConversationForParticipantId(match.getLayerId(), message, callback);
            materialDialog.dismiss();
        });

        materialDialog.setNegativeButton(getString(R.string.cancel_button), v -> materialDialog.dismiss());

        materialDialog.show();
    }

    private void layerLogIn (LayerLogInCallback callback) {
        // Calls back at once when already logged in; otherwise it spins the wheel during login and
        // reports success or a prefixed error.
        if (TriprApplication.getLayerController().isLoggedIn()) {
            callback.done(true, null);
        } else {
            wheel.spin();
            TriprApplication.getLayerController().login((success, error) -> {
                wheel.stopSpinning();
                if (!success) {
                    callback.done(false, "layerController login error: " + error);
                } else {
                    callback.done(true, null);
                }
            });
        }
    }

    private void messageUser () {
        // Logs in to Layer and looks up an existing conversation with the match. If none exists,
        // it asks for a first message and creates one; either way the provider is refreshed before
        // MessagesActivity opens. Errors at any step are only logged.
        if (match != null && match.degree <= 2) {
            layerLogIn((layerLogInSuccess, layerLogInError) -> {

                if (!layerLogInSuccess) {
                    Log.e(TAG, "layerLogIn error: " + layerLogInError);
                } else {
                    TriprApplication.getLayerController().getConversationForParticipantId(match.getLayerId(), (success, conversation, error) -> {
                        if (!success) {
                            Log.e(TAG, "get conversation for participant id error: " + error);
                        } else {
                            if (conversation == null) {
                                writeMessageToSendDialog((createSuccess, newConversation, createError) -> {
                                    if (!createSuccess) {
                                        Log.e(TAG, "create conversation error: " + createError);
                                    } else {
                                        refreshProviderAndStartMessageActivity(newConversation);
                                    }
                                });
                            } else {
                                refreshProviderAndStartMessageActivity(conversation);
                            }
                        }
                    });
                }
            });
        }
    }

    private void refreshProviderAndStartMessageActivity (Conversation conversation) {
        // Unlike in tickMatch, a failed refresh stops here, and no MessagesActivity is started.
        TriprApplication.getLayerController().getProvider().refresh((providerSuccess, providerError) -> {
            if (!providerSuccess) {
                Log.e(TAG, "provider refresh error: " + providerError);
            } else {
                Intent intent = new Intent(this, MessagesActivity.class);
                intent.putExtra("conversationId", conversation.getId());
                startActivity(intent);
            }
        });
    }

    /**
     * Completion for layerLogIn; error is null on success.
     */
    interface LayerLogInCallback {
        void done (boolean success, String error);
    }

    /**
     * Unlocks the page's scroll view only while a touch on the detail areas lasts, so that drags
     * elsewhere stay with the swipe card.
     */
    class customScrollOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch (View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    // Forwarding ACTION_DOWN after unlocking lets the scroll view see the start of
                    // the gesture.
                    scrollView.setScrollingEnabled(true);
                    scrollView.onTouchEvent(event);
                    return true;
                // Locks scrolling again on release, or on cancel when the scroll view takes the
                // gesture. Other actions return false and are not consumed.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    scrollView.setScrollingEnabled(false);
                    return true;
            }
            return false;
        }
    }
}
