/*
 * Shows one match between the current user and another traveller and offers to open its chat.
 * onCreate reads a serialized connection from the launching intent and looks up the views. It then
 * fills them at once, or after the connection loads its missing data in the background. Both
 * buttons close the screen; "chat now" first starts the messages screen for the connection's
 * conversation.
 */
package com.minoto.tripr.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.layer.MessagesActivity;
import com.minoto.tripr.models.Connection;

public class MatchActivity extends Activity implements View.OnClickListener {
    Intent intent;
    public static final String TAG = MatchActivity.class.getSimpleName();
    Button chatNowButton, chatLaterButton;
    TextView otherUserNameTV, placeNameTV, overlapStartMonthTV, overlapStartDayTV, overlapEndMonthTV,
            overlapEndDayTV, otherUserGenderTV, matchTypeTV;
    ImageView otherUserProfilePictureImageView, placePhotoImageView;

    /**
     * Passed in by the launching screen as a Serializable extra under INTENT_EXTRA_CONNECTION.
     */
    Connection connection;
    public static final String INTENT_EXTRA_CONNECTION = "Connection";

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match);
        TriprApplication application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();
        intent = getIntent();
        connection = (Connection) intent.getSerializableExtra(INTENT_EXTRA_CONNECTION);
        // Without a connection there is nothing to show, so the screen closes before any view is
        // looked up.
        if (connection == null) {
            Log.e("MatchAct.onCreate", "connection intent extra is null");
            finish();
        } else {
            configureView();
            // configureView runs first so that populateView has its views, whether it runs now or
            // later from the load callback.
            if (!connection.needsLoading()) {
                populateView();
            } else {
                connection.load((success, error) -> {
                    // After a failed load the views keep their layout defaults and the screen
                    // stays open.
                    if (!success) {
                        Log.e(TAG, "onCreate error: connection.load error: " + error);
                    } else {
                        populateView();
                    }
                });
            }
        }
    }

    private void configureView() {
        otherUserNameTV = (TextView) findViewById(R.id.other_user_name);
        placeNameTV = (TextView) findViewById(R.id.overlap_place_name);
        overlapStartMonthTV = (TextView) findViewById(R.id.from_month_text_view);
        overlapStartDayTV = (TextView) findViewById(R.id.from_day_text_view);
        overlapEndMonthTV = (TextView) findViewById(R.id.to_month_text_view);
        overlapEndDayTV = (TextView) findViewById(R.id.to_day_text_view);
        otherUserGenderTV = (TextView) findViewById(R.id.other_user_gender);
        matchTypeTV = (TextView) findViewById(R.id.match_type_text_view);
        chatNowButton = (Button) findViewById(R.id.chat_now_button);
        chatLaterButton = (Button) findViewById(R.id.chat_later_button);
        chatNowButton.setOnClickListener(this);
        chatLaterButton.setOnClickListener(this);
        otherUserProfilePictureImageView = (ImageView) findViewById(R.id.other_user_profile_picture_image_view);
        placePhotoImageView = (ImageView) findViewById(R.id.place_photo_image_view);
    }


    private void populateView() {
        otherUserNameTV.setText(connection.otherUserName);
        placeNameTV.setText(connection.placeName);
        overlapStartMonthTV.setText(Helper.getMediumMonthString(connection.overlapStartDate));
        overlapStartDayTV.setText(Helper.getShortDayString(connection.overlapStartDate));
        overlapEndMonthTV.setText(Helper.getMediumMonthString(connection.overlapEndDate));
        overlapEndDayTV.setText(Helper.getShortDayString(connection.overlapEndDate));


        // Any gender value other than "female" shows the male text.
        String genderText = getResources().getString(R.string.text_match_male);
        if (connection.otherUserGender.equals("female")) {
            genderText = getResources().getString(R.string.text_match_female);
        }
        otherUserGenderTV.setText(genderText);

        // The label defaults to the tripr match. It becomes local when the match type is "local",
        // or when it is "hometown" and the trip id is empty. For example, a hometown match with a
        // non-empty trip id keeps the tripr label.
        String matchTypeText = getResources().getString(R.string.text_match_tripr);

        if (connection.matchType.equals("local")
                || (connection.tripId.equals("") && connection.matchType.equals("hometown"))) {
            matchTypeText = getResources().getString(R.string.text_match_local);
        }
        matchTypeTV.setText(matchTypeText);


        // Both images load in the background through the shared Picasso instance.
        TriprApplication.getPicasso().load(connection.otherUserProfilePictureUrl).into(otherUserProfilePictureImageView);
        TriprApplication.getPicasso().load(connection.placePhotoUrl).into(placePhotoImageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("MatchScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Both buttons end in finish(). "Chat later" does nothing else, so the match screen closes
     * after either choice.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_now_button:
                chatNow();
                break;
            case R.id.chat_later_button:
                break;
        }
        finish();
    }

    /**
     * The conversation id is turned into a URI by the layer controller and passed to
     * MessagesActivity under the "conversationId" extra. Without an id a toast is shown and the
     * screen closes.
     */
    private void chatNow() {
        String layerConversationId = connection.layerConversationId;
        if (layerConversationId == null) {
            Log.e("chatNow", "error: connection.layerConversationId is null");
            Toast.makeText(getApplicationContext(), R.string.toast_messages_conv_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Log.d("chatNow", "got layer conversation id, starting MessagesActivity...");
            Uri conversationUri = TriprApplication.getLayerController().getConversationUri(layerConversationId);
            Intent intent = new Intent(this, MessagesActivity.class);

            intent.putExtra("conversationId", conversationUri);
            startActivity(intent);
        }
    }
}
