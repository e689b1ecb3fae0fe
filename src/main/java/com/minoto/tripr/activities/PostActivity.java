/*
 * Shows one community post with its comments beneath it, in a list whose first row is always the
 * post itself. The post arrives serialized in the launching intent and its comments come from the
 * backend, sorted by the order kept in commentsType. Swipe-to-refresh, the two refresh callbacks
 * and a successful new comment all reload through getComments, which replaces the list contents.
 * Comments are written in a dialog whose text field is focused by a simulated tap.
 */
package com.minoto.tripr.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.adapters.CommunityCommentsAdapter;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.interfaces.CommunityPostInterface;
import com.minoto.tripr.models.CurrentUser;
import com.minoto.tripr.models.Post;
import com.minoto.tripr.ui.VerboseEditText;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

public class PostActivity extends AppCompatActivity implements CommunityPostInterface {

    /**
     * Sort order sent with every comment request, either MOST_POPULAR_KEY or MOST_RECENT_KEY;
     * refresh(String) replaces it and later reloads reuse it.
     */
    private String commentsType;
    public static final String MOST_POPULAR_KEY = "mostPopular";
    public static final String MOST_RECENT_KEY = "mostRecent";
    private SwipeRefreshLayout swipeRefreshLayout;
    private List<Post> commentsList;
    private CommunityCommentsAdapter commentsAdapter;
    private ListView commentsListView;
    private String parentPostId;
    private Post parentPost;
    private CurrentUser currentUser;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        TriprApplication application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();
        setToolbar();

        // Both extras are required; if either is missing the screen finishes at once and none of
        // the list, refresh or user fields below are set.
        parentPostId = getIntent().getStringExtra("parentPostId");
        parentPost = (Post) getIntent().getSerializableExtra("parentPost");
        if (parentPostId != null && parentPost != null) {
            parentPost.parseBodyForFormatting();
            commentsListView = (ListView) findViewById(R.id.comments_list_view);
            commentsList = new ArrayList<>();
            // Seeding the list with only the parent shows the post before any comments load, and
            // it stays alone if the request fails or returns nothing.
            commentsList.add(parentPost);
            commentsAdapter = new CommunityCommentsAdapter(this, commentsList, this);
            commentsListView.setAdapter(commentsAdapter);

            commentsType = MOST_POPULAR_KEY;
            getComments(parentPostId, commentsType);

            Button newPostButton = (Button) findViewById(R.id.add_comment_button);
            newPostButton.setOnClickListener(v -> writeCommentDialog());

            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(() -> refresh(commentsType));

            swipeRefreshLayout.setColorSchemeResources(R.color.refresh_green,
                    R.color.refresh_red, R.color.refresh_blue, R.color.refresh_orange);

            // The user is read once here and used for the author picture and name in the comment
            // dialog.
            currentUser = TriprApplication.getBackend().getCurrentUser();
        } else {
            finish();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // The post's place id picks the analytics screen name: an empty id reports "PostScreen",
        // any other reports "TipScreen".
        String screenName = parentPost.getPlaceId().isEmpty() ? "PostScreen" : "TipScreen";
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText("Conversation");
    }

    private void getComments(String postId, String type) {
        // An empty place id and zero coordinates are sent as null, so a post at latitude 0.0 is
        // sent without a latitude; 50 is passed with the sort type.
        TriprApplication.getBackend().getComments(postId,
                parentPost.getPlaceId().isEmpty()?null: parentPost.getPlaceId(),
                parentPost.getLatitude() ==0? null: parentPost.getLatitude(),
                parentPost.getLongitude() ==0? null: parentPost.getLongitude(),
                type, 50,
                (success, returnedComments, error) -> {
                    // The spinner is stopped before the success check so it also ends when the
                    // request fails.
                    swipeRefreshLayout.setRefreshing(false);
                    if (!success) {
                        Log.d("PostActivity", "failed to retrieve posts");
                        Log.d("PostActivity", error);
                        return;
                    }

                    // An empty or null result keeps the current rows instead of clearing them, so
                    // a reload never drops comments already shown.
                    if (returnedComments != null && !returnedComments.isEmpty()) {
                        commentsList.clear();
                        commentsList.addAll(returnedComments);
                        // The parent goes back on top, then a null entry takes index 1: three
                        // returned comments give parent, null, c1, c2, c3.
                        commentsList.add(0, parentPost);
                        commentsList.add(1, null);
                        commentsAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void writeCommentDialog() {
        final MaterialDialog materialDialog = new MaterialDialog(PostActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_post, null);
        // Picasso shows the placeholder drawable when the profile picture fails to load.
        TriprApplication.getPicasso().load(currentUser.profilePictureUrl)
                .fit().centerCrop().error(R.drawable.profile_pic_ph)
                .into((ImageView) dialogView.findViewById(R.id.user_photo));
        ((TextView) dialogView.findViewById(R.id.user_name)).setText(currentUser.firstName);
        materialDialog.setView(dialogView);

        final VerboseEditText contentView = (VerboseEditText) dialogView.findViewById(R.id.post_body);
        // Closing the keyboard also closes the dialog, dropping any text typed so far.
        contentView.addOnKeyboardDismissedListener(view -> materialDialog.dismiss());

        // The text is sent exactly as typed, with the same null mapping of place and coordinates
        // used when loading comments.
        materialDialog.setPositiveButton(getString(R.string.post_comment), v -> {
            String commentBody = contentView.getText().toString();
            TriprApplication.getBackend().postComment(parentPostId, commentBody,
                    parentPost.getPlaceId().isEmpty()? null : parentPost.getPlaceId(),
                    parentPost.getLatitude()==0? null: parentPost.getLatitude(),
                    parentPost.getLongitude()==0? null:parentPost.getLongitude(),
                    (success, error) -> {
                        if (!success) {
                            Snackbar.make(commentsListView, "Sorry, try again", Snackbar.LENGTH_LONG).show();
                        } else {
                            // The list reloads with the current sort order only after the backend
                            // reports success; on failure a snackbar asks the user to retry.
                            getComments(parentPostId, commentsType);
                        }
                    });
            // The dialog closes as soon as the request is sent, without waiting for its result.
            materialDialog.dismiss();
        });
        materialDialog.setNegativeButton(getString(R.string.cancel_button), v -> materialDialog.dismiss());
        materialDialog.show();
        // Simulate a tap on the text field so it takes focus and the keyboard opens
        new Handler().postDelayed(() -> {
            // The tap is delivered 200 ms after show(), and a down event followed by an up event
            // makes one complete tap at the view's top-left corner.
            MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, 0, 0, 0);
            contentView.dispatchTouchEvent(motionEvent);
            motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0);
            contentView.dispatchTouchEvent(motionEvent);
        }, 200);
    }


    @Override
    public void refresh(String type) {
        // Storing the new type first makes later swipes and post-comment reloads keep this order.
        commentsType = type;
        getComments(parentPostId, type);
    }

    @Override
    public void refresh() {
        // Reloads with the last chosen order, as a swipe does.
        getComments(parentPostId,commentsType);
    }
}
