/*
 * Shows the community tips for one place, loaded from the backend, in a pull-to-refresh list, and
 * lets the user add a new tip through a dialog. onCreateView reads the place and coordinates from
 * the arguments and wires the list, button and refresh gesture. Every load goes through getPosts,
 * which refills the list the adapter holds. The remembered postsType decides which ordering each
 * reload asks for: the first load, swipe refreshes, the reload after a successful post, and the
 * refresh methods.
 */
package com.minoto.tripr.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class TipsFragment extends Fragment implements CommunityPostInterface {

    /**
     * Values passed to the backend as the posts type; refresh(String) can switch between them.
     */
    public static final String MOST_POPULAR_KEY = "mostPopular";
    public static final String MOST_RECENT_KEY = "mostRecent";

    private FragmentActivity fragmentActivity;
    private RelativeLayout layout;
    private ListView postsListView;
    /**
     * Shared with listAdapter, so it is only ever cleared and refilled, never reassigned, or the
     * adapter would keep showing the old list.
     */
    private List<Post> postsList;
    private CommunityPostsAdapter listAdapter;
    private String postsType;
    private CurrentUser currentUser;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Tracker mTracker;


    private String placeId;
    private Double latitude;
    private Double longitude;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null; a missing latitude or longitude key gives 0.0 rather
        // than failing.
        placeId = getArguments().getString("placeId");
        latitude = getArguments().getDouble("latitude");
        longitude = getArguments().getDouble("longitude");
        fragmentActivity = super.getActivity();
        layout = (RelativeLayout) inflater.inflate(R.layout.activity_community, container, false);

        TriprApplication application = (TriprApplication) fragmentActivity.getApplication();
        mTracker = application.getDefaultTracker();

        // Runs after layout is inflated, because it removes the toolbar from that layout.
        setToolbar();

        // posts list setup
        postsListView = (ListView) layout.findViewById(R.id.community_posts_list_view);
        postsList = new ArrayList<>();
        listAdapter = new CommunityPostsAdapter(fragmentActivity, postsList, this);
        postsListView.setAdapter(listAdapter);
        postsType = MOST_POPULAR_KEY;
        // Starts a request before the swipe layout and currentUser are assigned; the callback
        // touches swipeRefreshLayout, so it relies on arriving after onCreateView finishes.
        getPosts(postsType);

        // add new post setup
        Button newPostButton = (Button) layout.findViewById(R.id.add_post_button);
        newPostButton.setText("Add tip");
        newPostButton.setOnClickListener(view -> writePostDialog());

        // swipe to refresh
        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    getPosts(postsType);
                }
        );

        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_green,
                R.color.refresh_red,
                R.color.refresh_blue,
                R.color.refresh_orange);

        // Must be set before the add button can be used, since writePostDialog reads the name and
        // picture from it.
        currentUser = TriprApplication.getBackend().getCurrentUser();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mTracker is set in onCreateView, which always runs before onResume.
        mTracker.setScreenName("TipsScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void getPosts(String type) {

        // Asks for at most 50 posts for this place and position.
        TriprApplication.getBackend().getPosts(type, placeId, latitude, longitude, 50, (success, postsReturned, error) -> {
            // Stops the refresh spinner on every outcome, including failure.
            swipeRefreshLayout.setRefreshing(false);
            if (!success) {
                Log.d("TipsFragment", "failed to retrieve posts");
                Log.d("TipsFragment", error);
            } else {
                // A null or empty result leaves the current list untouched instead of blanking it.
                if (postsReturned != null && !postsReturned.isEmpty()) {
                    postsList.clear();
                    postsList.addAll(postsReturned);
                    // Puts a null entry at position 0, so for 3 posts returned the adapter sees 4
                    // items with the first null.
                    postsList.add(0, null);
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Detaches the inflated layout's toolbar view from its parent, so the tips screen shows no
     * toolbar of its own.
     */
    private void setToolbar() {
        View toolbar = layout.findViewById(R.id.toolbar);
        ViewGroup parent = (ViewGroup) toolbar.getParent();
        parent.removeView(toolbar);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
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

    private void writePostDialog() {
        final MaterialDialog materialDialog = new MaterialDialog(fragmentActivity);
        View dialogView = fragmentActivity.getLayoutInflater().inflate(R.layout.dialog_new_post, null);
        TriprApplication.getPicasso().load(currentUser.profilePictureUrl)
                .fit()
                .centerCrop()
                .error(R.drawable.profile_pic_ph)
                .into((ImageView) dialogView.findViewById(R.id.user_photo));
        ((TextView) dialogView.findViewById(R.id.user_name)).setText(currentUser.firstName);

        materialDialog.setView(dialogView);

        final VerboseEditText contentView;
        contentView = (VerboseEditText) dialogView.findViewById(R.id.post_body);
        // Hiding the keyboard closes the whole dialog, discarding any typed text.
        contentView.addOnKeyboardDismissedListener(view -> materialDialog.dismiss());



        materialDialog.setPositiveButton(getString(R.string.post_post), view -> {

            String postBody = contentView.getText().toString();

            // The post uses the same place and coordinates as the list.
            TriprApplication.getBackend().postPost(postBody, placeId, latitude, longitude, (success, error) -> {
                if (!success) {
                    Snackbar.make(postsListView, "Sorry, try again", Snackbar.LENGTH_LONG).show();
                } else {
                    // A successful post reloads with the current postsType so the new tip appears.
                    getPosts(postsType);
                }
            });
            // Closes the dialog right away, without waiting for the backend reply; failure is
            // shown later as a snackbar on the list.
            materialDialog.dismiss();

        });
        materialDialog.setNegativeButton(getString(R.string.cancel_button),
                view -> materialDialog.dismiss());
        materialDialog.show();

        // tap on input box
        Handler handler = new Handler();
        // After 200 ms, once the dialog is showing, sends a synthetic down and then up touch at
        // (0,0) to the input box, as a tap would, so it takes focus.
        handler.postDelayed(() -> {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis();
            float x = 0.0f;
            float y = 0.0f;
            int metaState = 0;
            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_DOWN,
                    x,
                    y,
                    metaState
            );
            contentView.dispatchTouchEvent(motionEvent);

            downTime = SystemClock.uptimeMillis();
            eventTime = SystemClock.uptimeMillis();
            // The up event reuses the same coordinates and meta state, giving a complete tap
            // instead of a touch left pressed.
            motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_UP,
                    x,
                    y,
                    metaState
            );
            contentView.dispatchTouchEvent(motionEvent);
        }, 200);
    }

    /**
     * Stores the new type first so later swipe refreshes and post reloads keep using it.
     */
    public void refresh(String type) {
        postsType = type;
        getPosts(type);
    }

    /**
     * Reloads with whichever type was last chosen, starting with most popular.
     */
    public void refresh() {
        getPosts(postsType);
    }
}
