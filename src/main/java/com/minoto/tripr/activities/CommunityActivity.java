/*
 * Shows a list of community posts with a pull-to-refresh control and a dialog for writing a new
 * post. Posts come from the backend by a type key, either most popular or most recent. The type is
 * kept in postsType, so swipe refreshes, reloads after posting and the no-argument refresh all
 * reuse it. The adapter gets this activity as its CommunityPostInterface, which lets it switch the
 * type through refresh(type). Row 0 of the list is a null placeholder kept for a header view.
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
import com.minoto.tripr.adapters.CommunityPostsAdapter;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.interfaces.CommunityPostInterface;
import com.minoto.tripr.models.CurrentUser;
import com.minoto.tripr.models.Post;
import com.minoto.tripr.ui.VerboseEditText;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

public class CommunityActivity extends AppCompatActivity implements CommunityPostInterface{
    private Tracker mTracker;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * These keys are passed unchanged to the backend's getPosts as the post ordering.
     */
    public static final String MOST_RECENT_KEY = "mostRecent";
    public static final String MOST_POPULAR_KEY = "mostPopular";

    private ListView postsListView;
    private List<Post> postsList;
    private CommunityPostsAdapter listAdapter;
    private CurrentUser currentUser;
    private String postsType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);

        // Obtain the shared Tracker instance.
        TriprApplication application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();


        setToolbar();

        postsListView = (ListView) findViewById(R.id.community_posts_list_view);
        //set the adapter for the list view
        postsList = new ArrayList<Post>();
        // The adapter receives this activity as its callback, so it can trigger refresh or
        // refresh(type).
        listAdapter = new CommunityPostsAdapter(this, postsList, this);
        postsListView.setAdapter(listAdapter);

        //load the most popular posts first
        postsType = MOST_POPULAR_KEY;
        getPosts(postsType);

        Button newPostButton = (Button) findViewById(R.id.add_post_button);
        newPostButton.setOnClickListener(v -> writePostDialog());

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Pull-to-refresh reloads whichever type is currently stored, not necessarily the popular
        // one.
        swipeRefreshLayout.setOnRefreshListener(() -> getPosts(postsType));
        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_green,
                R.color.refresh_red,
                R.color.refresh_blue,
                R.color.refresh_orange);
        // Read once here; writePostDialog takes the picture URL and first name from it.
        currentUser = TriprApplication.getBackend().getCurrentUser();
    }

    @Override
    public void onResume() {
        // Each time the screen comes to the front, one screen-view hit is sent under
        // "CommunityScreen".
        super.onResume();
        // Set screen name.
        mTracker.setScreenName("CommunityScreen");
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void getPosts(String type) {
        // Requests at most 50 posts of the given type.
        TriprApplication.getBackend().getPosts(type, 50, (success, postsReturned, error) -> {
            // The spinner is stopped before any check, so it ends on failure and on an empty
            // result too.
            swipeRefreshLayout.setRefreshing(false);
            if (!success) {
                Log.d("CommunityActivity", "failed to retrieve posts");
                Log.d("CommunityActivity", error);
                return;
            }
            // A null or empty result leaves the posts already shown in place instead of blanking
            // the list.
            if (postsReturned == null || postsReturned.isEmpty()) return;
            postsList.clear();
            postsList.addAll(postsReturned);
            //add an empty item to allow for the header view
            postsList.add(0, null);

            listAdapter.notifyDataSetChanged();
        });
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        mTitle.setText("Community");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the new-post dialog with the user's photo (falling back to a placeholder image on
     * error) and first name. The dialog sends the text to the backend, and a synthetic tap then
     * opens the keyboard.
     */
    private void writePostDialog() {


        final MaterialDialog materialDialog= new MaterialDialog(this);
        View view=getLayoutInflater().inflate(R.layout.dialog_new_post, null);

        final ImageView userPhoto=(ImageView)view.findViewById(R.id.user_photo);
        TriprApplication.getPicasso().load(currentUser.profilePictureUrl)
                .fit()
                .centerCrop()
                .error(R.drawable.profile_pic_ph)
                .into(userPhoto);

        final TextView userTextView=(TextView)view.findViewById(R.id.user_name);
        userTextView.setText(currentUser.firstName);

        materialDialog.setView(view);
        final VerboseEditText contentView=(VerboseEditText)view.findViewById(R.id.post_body);
        // Dismissing the keyboard closes the whole dialog and discards the typed text.
        contentView.addOnKeyboardDismissedListener(v -> materialDialog.dismiss());

        materialDialog.setPositiveButton(
                getString(R.string.post_post),
                v -> {
                    String textContent = contentView.getText().toString();

                    // Sends the text exactly as typed, including an empty string.
                    TriprApplication.getBackend().postPost(
                            textContent,
                            (success, error) -> {
                                if (!success) {
                                    Snackbar
                                            .make(postsListView, "Sorry, try again", Snackbar.LENGTH_LONG)
                                            .show();
                                } else {
                                    // On success the current type is reloaded so the new post can
                                    // appear.
                                    getPosts(postsType);
                                }
                            });



                    // The dialog closes at once, before the backend replies, so a failure is
                    // reported on the list view behind it.
                    materialDialog.dismiss();
                }

        );
        materialDialog.setNegativeButton(
                getString(R.string.cancel_button),
                v -> materialDialog.dismiss()
        );
        materialDialog.show();

        final Handler handler = new Handler();
        // The 200 ms delay lets the dialog show first. A down then up event at (0,0) then acts
        // like a tap that focuses the edit text and opens the keyboard.
        handler.postDelayed(() -> {
            //simulate a tap on the edit text to show the keyboard
            MotionEvent downMotionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
            contentView.dispatchTouchEvent(downMotionEvent); //simulate touch down on the edit text view
            MotionEvent upmotionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP , 0, 0, 0);
            contentView.dispatchTouchEvent(upmotionEvent); //simulate a touch up and the keyboard is shown
        }, 200);
    }

    @Override
    public void refresh(String type){
        // Storing the type makes later swipe refreshes and post reloads use it as well.
        this.postsType = type;
        this.getPosts(type);
    }

    @Override
    public void refresh() {
        // Reloads without changing the stored type.
        this.getPosts(postsType);
    }


}
