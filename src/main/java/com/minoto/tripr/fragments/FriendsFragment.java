/*
 * Shows, for one place, which of the user's friends have visited it and which are locals there,
 * over a cover image. onCreateView inflates the layout, loads the cover image and then calls
 * download. download starts two independent backend requests. Each request's callback fills its
 * own grid, count label and profile-click handler, so the two sections can appear in either order.
 * onResume reports a screen view through the tracker obtained during view creation.
 */
package com.minoto.tripr.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minoto.tripr.R;
import com.minoto.tripr.activities.OtherPersonsProfileActivity;
import com.minoto.tripr.adapters.UsersListGridView;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.SmallProfile;

import java.util.List;

public class FriendsFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = FriendsFragment.class.getSimpleName();
    public static final String SCREEN_NAME = "FriendsScreen";
    private GridView friendsLocalContainer;
    private GridView friendsVisitedContainer;
    private HorizontalScrollView friendsLocalHorizontalScrollView;
    private HorizontalScrollView friendsVisitedHorizontalScrollView;

    private TextView friendsVisitedTV;
    private TextView localFriendsTV;
    /**
     * Filled by the backend callbacks, so they stay null until the matching request succeeds while
     * the fragment is attached.
     */
    List<SmallProfile> friendsPlace;
    List<SmallProfile> friendsVisitedPlace;

    /**
     * Assigned in onCreateView, which runs before onResume in the fragment lifecycle, so onResume
     * finds it set.
     */
    private Tracker mTracker;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootview = null;

        rootview = inflater.inflate(R.layout.fragment_friends, container, false);

        ImageView backgroundImage = (ImageView) rootview.findViewById(R.id.background_image);

        // The fragment needs an arguments bundle; a null bundle here throws before anything else
        // is set up.
        String photoUrl = getArguments().getString("coverImage");
        TriprApplication.getPicasso().load(photoUrl).fit().centerCrop().into(backgroundImage);

        TriprApplication application = (TriprApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        friendsLocalContainer = (GridView) rootview.findViewById(R.id.friends_local_grid);
        friendsLocalHorizontalScrollView = (HorizontalScrollView) rootview.findViewById(R.id.friends_local_horizontalScrollView);

        friendsVisitedContainer = (GridView) rootview.findViewById(R.id.friends_visited_grid);
        friendsVisitedHorizontalScrollView = (HorizontalScrollView) rootview.findViewById(R.id.friends_visited_horizontalScrollView);

        friendsVisitedTV = (TextView) rootview.findViewById(R.id.friends_visited_text_view);

        localFriendsTV = (TextView) rootview.findViewById(R.id.local_friends_text_view);

        // Runs last so that every grid, scroll view and label the callbacks touch has already been
        // looked up from the inflated view.
        download();

        return rootview;
    }

    private void download () {

        // With no placeId neither request is made, and both sections keep whatever the layout
        // shows.
        String placeId = getArguments().getString("placeId");

        if (placeId == null) {
            Log.e("download", "placeId argument is null");
        } else {

            // The callback may arrive after the user has left, which is why the success branch
            // checks isAdded before it calls getResources or getActivity.
            TriprApplication.getBackend().getFriendsWhoHaveVisitedPlace(placeId, (success, friends, error) -> {

                // On failure the error is only logged, and the section keeps whatever the inflated
                // layout shows. Once the fragment has left its activity nothing is shown.
                if (!success) {

                    Log.e("download", "getFriendsWhoHaveVisitedPlace error: " + error);
                } else if (isAdded()) {

                    friendsVisitedPlace = friends;

                    Integer numberOfFriendsVisited = friendsVisitedPlace.size();
                    // Starts from the formatted count text; the zero and one cases below replace
                    // it with dedicated strings, so only counts of two or more keep this text.
                    String friendsVisitedText = String.format(getResources().getString(R.string.text_friends_visited), numberOfFriendsVisited);

                    // An empty result hides the grid and leaves the scroll view untouched; the
                    // scroll view is made visible only in the non-empty branch.
                    if (numberOfFriendsVisited == 0) {

                        friendsVisitedText = getResources().getString(R.string.text_no_friends_visited);
                        friendsVisitedContainer.setVisibility(View.GONE);
                    } else {

                        if (numberOfFriendsVisited == 1) {

                            friendsVisitedText = getResources().getString(R.string.text_one_friend_visited);
                        }

                        // Each column gets 80 units of width, which is multiplied by the screen
                        // density to get pixels.
                        int width = 80;

                        DisplayMetrics dm = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                        float density  = dm.density;

                        //calculate width dynamically base on device density
                        int totalWidth = (int)(width * numberOfFriendsVisited * density);

                        // The product is cut to an int pixel width: 3 friends at density 2.0 give
                        // 80 * 3 * 2.0 = 480 px, and 3 friends at 1.5 give 360 px. The width grows
                        // with the count so that the grid overflows sideways inside the horizontal
                        // scroll view.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.MATCH_PARENT);

                        friendsVisitedContainer.setLayoutParams(params);
                        // One column per friend lays every profile out in a single row instead of
                        // wrapping onto further rows.
                        friendsVisitedContainer.setNumColumns(numberOfFriendsVisited);

                        UsersListGridView friendsVisitedAdapter = new UsersListGridView(getActivity(), friends, R.layout.connection_list_item);
                        friendsVisitedContainer.setAdapter(friendsVisitedAdapter);

                        // The listener captures the same list that was given to the adapter, so a
                        // clicked position maps to the matching profile, whose userId is passed to
                        // the profile screen.
                        friendsVisitedContainer.setOnItemClickListener((parent, view, position, id) -> {

                            Intent intent = new Intent(getActivity().getApplicationContext(), OtherPersonsProfileActivity.class);
                            intent.putExtra("userId", friends.get(position).userId);

                            startActivity(intent);
                        });

                        friendsVisitedHorizontalScrollView.setVisibility(View.VISIBLE);
                    }

                    // The label is set in both branches, including the empty case.
                    friendsVisitedTV.setText(friendsVisitedText);
                }
            });

            // Mirrors the visited request for friends who are locals, with its own grid, scroll
            // view and label. Its result is independent of the first request, so one section can
            // fill while the other fails and only logs.
            TriprApplication.getBackend().getFriendsWhoAreLocalsInPlace(placeId, (success, friends, error) -> {

                if (!success) {

                    Log.e("download", "getFriendsWhoAreLocalsInPlace error: " + error);
                } else if (isAdded()) {

                    friendsPlace = friends;

                    Integer numberOfLocalFriends = friendsPlace.size();
                    // Zero and one again replace the formatted text, as in the visited section.
                    String localFriendsText = String.format(getResources().getString(R.string.text_friends_local), numberOfLocalFriends);

                    if (numberOfLocalFriends == 0) {

                        localFriendsText = getResources().getString(R.string.text_no_friends_local);
                        friendsLocalContainer.setVisibility(View.GONE);
                    } else {

                        if (numberOfLocalFriends == 1) {

                            localFriendsText = getResources().getString(R.string.text_one_friend_local);
                        }

                        int width = 80;

                        DisplayMetrics dm = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                        float density  = dm.density;

                        //calculate width dynamically base on device density
                        int totalWidth = (int)(width * numberOfLocalFriends * density);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.MATCH_PARENT);

                        friendsLocalContainer.setLayoutParams(params);
                        friendsLocalContainer.setNumColumns(numberOfLocalFriends);

                        UsersListGridView friendsLocalAdapter = new UsersListGridView(getActivity(), friends, R.layout.connection_list_item);
                        friendsLocalContainer.setAdapter(friendsLocalAdapter);

                        // Launches the tapped local friend's profile through that profile's
                        // userId.
                        friendsLocalContainer.setOnItemClickListener((parent, view, position, id) -> {

                            Intent intent = new Intent(getActivity().getApplicationContext(), OtherPersonsProfileActivity.class);
                            intent.putExtra("userId", friends.get(position).userId);

                            startActivity(intent);
                        });

                        friendsLocalHorizontalScrollView.setVisibility(View.VISIBLE);
                    }

                    localFriendsTV.setText(localFriendsText);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {

        super.onResume();

        // Sends a screen view on every resume, including a return from a profile opened from
        // either grid, not just the first display.
        mTracker.setScreenName(SCREEN_NAME);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
