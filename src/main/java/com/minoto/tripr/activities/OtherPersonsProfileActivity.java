/*
 * Shows another user's profile, picked by a user id passed in the launching intent. onCreate binds
 * the views and toolbar, shows a spinning overlay and calls download, which fetches the profile
 * from the backend, stores it in the profile field and fills in or hides each section before a
 * DownloadCallback clears the overlay. That stored profile then drives the options menu, the
 * profile picture tap and messaging; invalidateOptionsMenu makes the menu reflect it once it
 * exists. Messaging chains asynchronous steps: log in to the messaging controller if needed, look
 * up or create a conversation, then refresh the user provider before opening MessagesActivity.
 */
package com.minoto.tripr.activities;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.layer.sdk.messaging.Conversation;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.minoto.tripr.R;
import com.minoto.tripr.adapters.UsersListGridView;
import com.minoto.tripr.controllers.Backend;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.LayerController;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.layer.MessagesActivity;
import com.minoto.tripr.layer.TriprUserProvider;
import com.minoto.tripr.models.Like;
import com.minoto.tripr.models.Profile;

import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * Implements View.OnClickListener so the activity itself receives profile picture taps, registered
 * on profilePicIV in onCreate.
 */
public class OtherPersonsProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Completion signal for download; done is called on both the failure and the success path, so
     * a caller can rely on it to remove the loading overlay.
     */
    public interface DownloadCallback {
        void done();
    }

    /**
     * Log tag used by the messaging methods.
     */
    public static final String TAG = OtherPersonsProfileActivity.class.getSimpleName();
    /**
     * Overlay made visible while the profile loads and hidden again by the DownloadCallback passed
     * from onCreate.
     */
    ImageView fadeOutLayer;
    /**
     * Shared progress wheel: spun during the profile download and again by layerLogIn while a
     * messaging login is in progress.
     */
    ProgressWheel wheel;
    ImageView coverPhotoIV;
    /**
     * Receives the same hometown photo URL as coverPhotoIV; both are loaded in download.
     */
    ImageView coverPhotoRotateIV;
    ImageView profilePicIV;
    ImageView verifiedBadgeIV;
    TextView nameOfUserTV;
    TextView locationOfUserTV;
    TextView bioOfUserTV;
    private TextView lastActive_text;
    private TextView purpose_text;
    private ImageView purpose_icon;
    private TextView date_text;
    private Tracker mTracker;

    TextView workOfUserTV;
    TextView educationOfUserTV;
    private GridView connectionsGrid;
    private UsersListGridView connectionsAdapter;
    private HorizontalScrollView connectionsHorizontalScrollView;
    private LinearLayout likesLayout;
    TextView numberOfTripsTV;
    private TextView connectionsTV, crossoverTV;
    private TextView tagsTV;
    private TextView likesTV;

    private TextView toolbarTitle;

    /**
     * Extra key read in onCreate; the connections grid and gallery launches write the literal
     * "userId", which matches this value.
     */
    public static String INTENT_EXTRA_USERID = "userId";
    /**
     * Id from the intent, used for the backend profile request, for reporting and for opening the
     * gallery.
     */
    String userId;
    /**
     * Null until download succeeds; onPrepareOptionsMenu, onClick and messageUser all check for
     * null before using it.
     */
    private Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_persons_profile);
        TriprApplication app = (TriprApplication) getApplication();
        // The tracker is obtained before the user id check, so it is set even when the activity
        // finishes early.
        mTracker = app.getDefaultTracker();

        Intent intent = getIntent();
        userId = intent.getStringExtra(INTENT_EXTRA_USERID);
        // Without a user id nothing is bound and download is never started; finish ends the
        // activity instead.
        if (userId == null) {
            Log.e("OtherPersons.onCreate", "error: userId intent extra is null");
            finish();
        } else {

            fadeOutLayer = (ImageView) findViewById(R.id.fadeOutLayer);
            coverPhotoIV = (ImageView) findViewById(R.id.coverPhotoIV);
            coverPhotoRotateIV = (ImageView) findViewById(R.id.coverPhotoRotateIV);
            profilePicIV = (ImageView) findViewById(R.id.profilePicIV);
            nameOfUserTV = (TextView) findViewById(R.id.nameOfUserTV);
            locationOfUserTV = (TextView) findViewById(R.id.locationOfUserTV);
            lastActive_text = (TextView) findViewById(R.id.lastActiveTV);
            purpose_text = (TextView) findViewById(R.id.purpose_text);
            purpose_icon = (ImageView) findViewById(R.id.purpose_icon);
            date_text = (TextView) findViewById(R.id.date_text);
            tagsTV = (TextView) findViewById(R.id.textview_potmat_tags);
            numberOfTripsTV = (TextView) findViewById(R.id.trips_text);
            workOfUserTV = (TextView) findViewById(R.id.textview_potmat_work);
            educationOfUserTV = (TextView) findViewById(R.id.textview_potmat_education);
            bioOfUserTV = (TextView) findViewById(R.id.textview_potmat_bio);
            connectionsTV = (TextView) findViewById(R.id.textview_potmat_connections);
            crossoverTV = (TextView) findViewById(R.id.textview_potmat_crossover);
            likesTV = (TextView) findViewById(R.id.textview_potmat_likes_title);
            likesLayout = (LinearLayout) findViewById(R.id.likes_wrapper);

            // Taps are routed to this activity's onClick, which opens the gallery only once a
            // profile with photos is loaded.
            profilePicIV.setOnClickListener(this);
            verifiedBadgeIV = (ImageView) findViewById(R.id.verifiedBadgeIV);
            setToolbar();

            // spin wheel until activity is done downloading
            fadeOutLayer.setVisibility(View.VISIBLE);
            wheel = (ProgressWheel) findViewById(R.id.progress_wheel_trips);
            wheel.spin();

            // The callback stops the wheel and hides the overlay whether or not the download
            // succeeded; on failure the sections keep their layout defaults.
            download(new DownloadCallback() {
                @Override
                public void done() {
                    wheel.stopSpinning();
                    fadeOutLayer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Installs the toolbar as the action bar so the options menu callbacks below apply to it; the
     * back icon delegates to onBackPressed, and toolbarTitle is filled with the full name once
     * download succeeds.
     */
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
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
    }

    /**
     * Sends a screen view hit on every resume, so returning to this screen from another activity
     * is counted again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName("OtherPersonProfileScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Requests the profile for userId and, on success, fills every section from it; each optional
     * section is shown only when its data is non-empty and set to GONE otherwise, and the callback
     * runs last.
     */
    public void download(final DownloadCallback callback) {
        TriprApplication.getBackend().getProfile(userId, new Backend.GetProfileCallback() {
            @Override
            public void done(boolean success, Profile returnedProfile, String error) {
                // On failure profile stays null, so both menu items stay hidden and picture taps
                // do nothing.
                if (!success) {
                    if (callback != null) {
                        callback.done();
                    }
                } else {
                    profile = returnedProfile;

                    toolbarTitle.setText(profile.fullName);
                    // Name and age are joined with a comma, so a full name and an age of 27 appear
                    // as "name, 27".
                    nameOfUserTV.setText(profile.fullName + ", " + profile.age);
                    locationOfUserTV.setText(profile.hometownAddress);

                    // The profile picture falls back to a placeholder drawable on load error and
                    // is scaled to the view with fit and centerCrop; the two cover images load
                    // without scaling options.
                    TriprApplication.getPicasso().
                            load(profile.profilePictureUrl).
                            error(R.drawable.profile_pic_ph).fit().centerCrop().
                            into(profilePicIV);
                    TriprApplication.getPicasso().
                            load(profile.hometownPhotoUrl).
                            into(coverPhotoIV);
                    TriprApplication.getPicasso().
                            load(profile.hometownPhotoUrl).
                            into(coverPhotoRotateIV);

                    // The last-active text is derived by Profile.getLastActiveStatus from the raw
                    // lastActive value.
                    lastActive_text.setText(Profile.getLastActiveStatus(OtherPersonsProfileActivity.this, profile.lastActive));


                    // Date and Purpose section
                    if (profile.hasConnection) {
                        // Builds a range of the form "day month - day month" from the overlap
                        // start and end, each part formatted by the Helper methods.
                        final String date = Helper.getShortDayString(profile.overlapStartDate) + " " +
                                Helper.getMediumMonthString(profile.overlapStartDate) + " - " +
                                Helper.getShortDayString(profile.overlapEndDate) + " " +
                                Helper.getMediumMonthString(profile.overlapEndDate);
                        date_text.setText(date);
                        // Picks the icon by purpose; a purpose value outside these four cases
                        // leaves the icon as laid out, while the label still shows the enum
                        // constant's name passed through Helper.capitalizeString.
                        switch (profile.purpose) {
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
                        purpose_text.setText(Helper.capitalizeString(profile.purpose.toString()));
                    } else {
                        // Without a connection the whole date and purpose wrapper is hidden, so no
                        // overlap dates are formatted.
                        findViewById(R.id.date_purpose_wrapper).setVisibility(View.GONE);
                    }

                    // The tag row appears only when Helper.empty reports the combined tag text as
                    // non-empty.
                    String tagText = profile.getTagsText();
                    if (!Helper.empty(tagText)) {
                        tagsTV.setText(tagText);
                        findViewById(R.id.potmat_tags_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.potmat_tags_layout).setVisibility(View.GONE);
                    }
                    if (profile.verified)
                        verifiedBadgeIV.setVisibility(View.VISIBLE);
                    // The more-photos icon appears when photoUrls holds two or more entries.
                    if (profile.photoUrls.size() > 1)
                        findViewById(R.id.more_photos_icon).setVisibility(View.VISIBLE);

                    // With a non-empty count the label gets a " Trips" suffix, so a count of 12
                    // reads "12 Trips"; tapping the wrapper passes the whole Profile as an intent
                    // extra, which requires Profile to be Serializable or Parcelable.
                    if (!Helper.empty(profile.countriesVisited)) {
                        numberOfTripsTV.setText(profile.countriesVisited + " Trips");
                        findViewById(R.id.trips_text).setVisibility(View.VISIBLE);

                        findViewById(R.id.trips_wrapper).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(OtherPersonsProfileActivity.this, TripsMapActivity.class);
                                intent.putExtra("profile", profile);
                                startActivity(intent);
                            }
                        });
                    } else
                        findViewById(R.id.trips_wrapper).setVisibility(View.GONE);


                    // Crossovers section
                    if (profile.hasConnection) {
                        // The crossover place name is shown only for users with a connection, the
                        // same condition as the date section.
                        String crossoverText = profile.placeName;
                        crossoverTV.setText(crossoverText);
                        findViewById(R.id.potmat_crossover_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.potmat_crossover_layout).setVisibility(View.GONE);
                    }
                    // Education section
                    if (!Helper.empty(profile.education)) {
                        educationOfUserTV.setText(profile.education);
                        findViewById(R.id.potmat_education_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.potmat_education_layout).setVisibility(View.GONE);
                    }

                    // Work section
                    if (!Helper.empty(profile.workplace)) {
                        workOfUserTV.setText(profile.workplace);
                        findViewById(R.id.potmat_work_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.potmat_work_layout).setVisibility(View.GONE);
                    }

                    // Bio section
                    if (!Helper.empty(profile.bio)) {
                        bioOfUserTV.setText(profile.bio);
                        findViewById(R.id.potmat_bio_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.potmat_bio_layout).setVisibility(View.GONE);
                    }


                    // Connections section
                    if (profile.mutualFriends.size() > 0) { // if user has connections
                        // The section title comes from the profile's connectionType text.
                        connectionsTV.setText(profile.connectionType);

                        // dynamically set width of gridview
                        connectionsGrid = (GridView) findViewById(R.id.users_grid);
                        connectionsHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.connections_horizontalScrollView);

                        // Each mutual friend gets an 80 dp cell, and the total is converted to
                        // pixels with the screen density. For example, 5 friends at density 2.0
                        // give 400 dp, which is 800 px.
                        int cellWidth = 80;
                        int totalCellWidth = cellWidth * profile.mutualFriends.size();
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        float density = dm.density;
                        int totalCellWidthPx = (int) (totalCellWidth * density);
                        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(totalCellWidthPx, ViewGroup.LayoutParams.MATCH_PARENT);
                        connectionsGrid.setLayoutParams(params);
                        // One column per friend keeps all cells in a single row, which then
                        // scrolls inside the horizontal scroll view instead of wrapping.
                        connectionsGrid.setNumColumns(profile.mutualFriends.size());
                        connectionsGrid.setFocusable(false);
                        connectionsAdapter = new UsersListGridView(OtherPersonsProfileActivity.this, profile.mutualFriends, R.layout.connected_via_list_item);
                        connectionsGrid.setAdapter(connectionsAdapter);
                        // Tapping a friend opens a new instance of this same activity for that
                        // friend's id, so profiles stack on the back stack.
                        connectionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView parent, View view, int position, long id) {
                                Intent intent = new Intent(OtherPersonsProfileActivity.this, OtherPersonsProfileActivity.class);
                                intent.putExtra("userId", profile.mutualFriends.get(position).userId);
                                startActivity(intent);
                            }
                        });
                    } else { // if user has no connections, hide the Connections section
                        findViewById(R.id.potmat_connections_layout).setVisibility(View.GONE);
                    }


                    // Likes section
                    if (profile.sharedLikes.size() > 0) {
                        // Rows of like chips are built by populateLikes; the section title comes
                        // from sharedLikesText.
                        populateLikes(profile.sharedLikes);
                        likesTV.setText(profile.sharedLikesText);
                        findViewById(R.id.potmat_likes_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.potmat_likes_layout).setVisibility(View.GONE);
                    }

                    // degree stuff
                    if (profile.degree < 3 || profile.hasConnection) {
                        // Re-runs onPrepareOptionsMenu so menu visibility is computed from the
                        // loaded profile, not from the null profile present when the menu was
                        // first built, which hid both items.
                        invalidateOptionsMenu();
                    }

                    // Runs only after every section has been filled, so the overlay is not removed
                    // early.
                    if (callback != null)
                        callback.done();
                }
            }
        });
    }

    /**
     * Lays out one chip per like and wraps them into horizontal rows whose summed measured widths
     * stay within maxWidth; each finished row is appended to likesLayout.
     */
    private void populateLikes(List<Like> likes) {
        // get dynamic width of layout so a new TextView can be added if it doesn't overflow
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Existing rows are cleared first, so a repeated call does not append a second copy of the
        // likes.
        likesLayout.removeAllViews();
        int maxWidth;
        ImageView icon = (ImageView) findViewById(R.id.icon_potmat_likes);
        icon.measure(0, 0);
        // maxWidth is the screen width minus four times the icon's natural width; a 1080 px screen
        // and a 48 px icon give 1080 - 192 = 888 px.
        maxWidth = size.x - (icon.getMeasuredWidth() * 4);
        Log.d("TUD-LIKES", "maxWidth: " + maxWidth);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The first row has no top padding; each later row gets 10 px of top padding to space it
        // from the row above.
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
            // Padding values are raw pixels, not dp.
            likeTV.setPadding(10, 2, 25, 2);
            // measure(0, 0) uses unspecified constraints, so the measured width is the chip's
            // natural single-line width.
            likeTV.measure(0, 0);

            // if likeTV width is smaller or equal to the maxWidth add it to horizontal LinearLayout,
            // otherwise add horizontal LinearLayout to vertical LinearLayout
            currentWidth += likeTV.getMeasuredWidth();
            if (currentWidth <= maxWidth) {
                newLinearLayout.addView(likeTV);
            } else {
                likesLayout.addView(newLinearLayout);
                newLinearLayout = new LinearLayout(this);
                newLinearLayout.setLayoutParams(params);
                newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                newLinearLayout.setPadding(0, 10, 0, 0);
                newLinearLayout.addView(likeTV);
                currentWidth = likeTV.getMeasuredWidth();
            }
        }

        // if there is at least one like view not added yet, add it now
        if (currentWidth != 0) {
            likesLayout.addView(newLinearLayout);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the profile picture id is handled; it opens the gallery for userId when a profile
        // is loaded and has at least one photo URL.
        switch (v.getId()) {
            case R.id.profilePicIV:
                if (profile != null && !profile.photoUrls.isEmpty()) {
                    Intent intent = new Intent(OtherPersonsProfileActivity.this, GalleryViewPagerActivity.class);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // After inflation onPrepareOptionsMenu runs, which hides both profile-dependent items
        // until a profile is loaded.
        getMenuInflater().inflate(R.menu.menu_other_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Start conversation shows for degree below 3 and disconnect only with a connection; for
        // example degree 2 without a connection shows only start conversation.
        MenuItem startConversationItem = menu.findItem(R.id.action_start_conversation);
        MenuItem disconnectUserItem = menu.findItem(R.id.action_disconnectUser);
        if (profile != null && profile.degree < 3) {
            startConversationItem.setVisible(true);
        } else {
            startConversationItem.setVisible(false);
        }
        if (profile != null && profile.hasConnection) {
            disconnectUserItem.setVisible(true);
        } else {
            disconnectUserItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the items handled here; any other item, such as the home button, is
        // passed to the superclass, whose answer is returned.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_disconnectUser:
                // The request goes to the backend only when connected; a failure logs and shows a
                // check-connection toast, and a success only writes a debug log.
                if (profile.hasConnection) {
                    TriprApplication.getBackend().disconnectUser(profile.userId, new Backend.DisconnectUserCallback() {
                        @Override
                        public void done(boolean success, String error) {
                            if (!success) {
                                Log.e("disconnectUser", "error: " + error);
                                Toast.makeText(getApplicationContext(), R.string.toast_check_connection, Toast.LENGTH_LONG).show();
                            } else
                                Log.d("disconnectUser", "successfully disconnected from user: " + profile.userId);
                        }
                    });
                }
                break;
            case R.id.action_reportUser:
                // Reports by the intent's userId rather than the loaded profile, so reporting does
                // not depend on the download having succeeded.
                TriprApplication.getBackend().reportUser(userId, this);
                break;
            case R.id.action_start_conversation:
                // For an integer degree, <= 2 matches the < 3 test that made this item visible;
                // messageUser repeats the same check.
                if (profile != null && profile.degree <= 2)
                    messageUser();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Shows a dialog with a single text field; Send creates a conversation with the profile's
     * messaging id and the typed text as given, even if empty, passing the caller's callback
     * through, and closes the dialog without waiting for the result.
     */
    private void writeMessageToSendDialog(final LayerController.CreateConversationForParticipantIdCallback callback) {
        final MaterialDialog materialDialog = new MaterialDialog(this);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_new_message, null);
        materialDialog.setView(contentView);
        final EditText messageET = (EditText) contentView.findViewById(R.id.message_ET);
        materialDialog.setPositiveButton(getString(R.string.send_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageET.getText().toString();
                TriprApplication.getLayerController().createConversationForParticipantId(profile.getLayerId(), message, callback);
                materialDialog.dismiss();
            }
        });
        materialDialog.setNegativeButton(getString(R.string.cancel_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
            }
        });
        materialDialog.show();
    }

    /**
     * Calls back synchronously when already logged in; otherwise spins the shared wheel for the
     * duration of the login and reports failure with a prefixed error message.
     */
    private void layerLogIn(final LayerLogInCallback callback) {
        if (TriprApplication.getLayerController().isLoggedIn()) {
            callback.done(true, null);
        } else {
            wheel.spin();
            TriprApplication.getLayerController().login(new LayerController.LoginCallback() {
                @Override
                public void done(boolean layerLogInSuccess, String layerLogInError) {
                    wheel.stopSpinning();
                    if (!layerLogInSuccess) {
                        callback.done(false, "layerController login error: " + layerLogInError);
                    } else {
                        callback.done(true, null);
                    }
                }
            });
        }
    }

    /**
     * Guards the same degree condition as the menu so the flow cannot start without a loaded,
     * close enough profile.
     */
    private void messageUser() {
        if (profile == null || profile.degree > 2) {
            return;
        }

        layerLogIn(new LayerLogInCallback() {
            @Override
            public void done(boolean layerLogInSuccess, String layerLogInError) {
                if (!layerLogInSuccess) {
                    Log.e(TAG, "layerLogIn error: " + layerLogInError);
                } else {

                    // A successful lookup returning a null conversation means none exists yet,
                    // which is the case handled by asking for a first message.
                    TriprApplication.getLayerController().getConversationForParticipantId(profile.getLayerId(), new LayerController.GetConversationForParticipantIdCallback() {
                        @Override
                        public void done(boolean success, Conversation conversation, String error) {
                            if (!success) {
                                Log.e(TAG, "get conversation for participant id error: " + error);
                            } else {
                                if (conversation == null) {
                                    // if no conversation with this user exists, write a first message to create a new one
                                    writeMessageToSendDialog(new LayerController.CreateConversationForParticipantIdCallback() {
                                        @Override
                                        public void done(boolean success, Conversation conversation, String error) {
                                            if (!success) {
                                                Log.e(TAG, "create conversation error: " + error);
                                            } else {
                                                refreshProviderAndStartMessageActivity(conversation);
                                            }
                                        }
                                    });
                                } else { // if conversation exists refresh provider to make sure the user has the latest chats
                                    refreshProviderAndStartMessageActivity(conversation);
                                }
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Refreshes the user provider before opening MessagesActivity with the conversation id; if the
     * refresh fails, only an error is logged and no screen is opened.
     */
    private void refreshProviderAndStartMessageActivity(final Conversation conversation) {
        TriprApplication.getLayerController().getProvider().refresh(new TriprUserProvider.RefreshCallback() {
            @Override
            public void done(boolean success, String error) {
                if (!success) {
                    Log.e(TAG, "provider refresh error: " + error);
                } else {
                    Intent intent = new Intent(OtherPersonsProfileActivity.this, MessagesActivity.class);
                    intent.putExtra("conversationId", conversation.getId());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Result of layerLogIn: a success flag plus an error message that is null on success.
     */
    interface LayerLogInCallback {
        void done(boolean success, String error);
    }

}
