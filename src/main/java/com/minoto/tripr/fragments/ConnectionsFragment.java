/*
 * Shows a trip's share buttons and a one-row, horizontally scrolling grid of connection profiles
 * over a cover image. The trip and image come from the "tripId" and "coverImage" arguments.
 * onCreate makes the empty connections list, and onCreateView sizes the grid for it, wires the
 * buttons and calls download. download asks the backend for the trip, or uses a default hometown
 * trip when there is no trip id, and updateConnectionsView then refills that same list and resizes
 * the grid. The host activity must implement OnButtonClickedListener, captured in onAttach,
 * because share clicks are passed to it as a number.
 */
package com.minoto.tripr.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minoto.tripr.R;
import com.minoto.tripr.activities.OtherPersonsProfileActivity;
import com.minoto.tripr.adapters.UsersListGridView;
import com.minoto.tripr.controllers.Backend;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.SmallProfile;
import com.minoto.tripr.models.Trip;

import java.util.ArrayList;
import java.util.List;

public class ConnectionsFragment extends Fragment implements View.OnClickListener {

    //Connections
    private HorizontalScrollView connectionsHorizontalScrollView;
    private GridView connectionsGrid;
    /**
     * The adapter reads this same list instance; it is only cleared and refilled, never replaced,
     * so notifyDataSetChanged sees the new contents.
     */
    private ArrayList<SmallProfile> connectionsArr;
    private UsersListGridView connectionsAdapter;
    /**
     * Width of one grid column in dp; it is multiplied by density to get pixels.
     */
    private int width;
    private TextView connectionsTV;
    /**
     * Screen density from the display metrics, set in onCreateView and reused by
     * updateConnectionsView.
     */
    private float density;
    /**
     * The host activity, set in onAttach; it receives the share button clicks.
     */
    OnButtonClickedListener mCallback;

    private String tripId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.connectionsArr = new ArrayList<SmallProfile>();
        // getArguments() must be non-null here; a missing "tripId" leaves tripId null, which hides
        // the extras and makes download use the default trip.
        this.tripId = getArguments().getString("tripId");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_trip_specfic_option_buttons, container, false);

        ImageView backgroundImage = (ImageView) rootview.findViewById(R.id.background_image);
        String photoUrl = getArguments().getString("coverImage");
        TriprApplication.getPicasso()
                .load(photoUrl)
                .fit()
                .centerCrop()
                .into(backgroundImage);

        RelativeLayout shareFacebookBTN = (RelativeLayout) rootview.findViewById(R.id.share_facebook_button);
        shareFacebookBTN.setOnClickListener(this);

        RelativeLayout shareInstagramBTN = (RelativeLayout) rootview.findViewById(R.id.share_instagram_button);
        shareInstagramBTN.setOnClickListener(this);

        if (tripId == null) {
            rootview.findViewById(R.id.extras_wrapper).setVisibility(View.GONE);
        }

        //Connections
        connectionsTV = (TextView) rootview.findViewById(R.id.connectionsTV);
        connectionsGrid = (GridView) rootview.findViewById(R.id.connections_grid);
        connectionsHorizontalScrollView = (HorizontalScrollView) rootview.findViewById(R.id.connections_horizontalScrollView);
        width = 80;
        // On a first view the list is still empty, because download has not run yet, so the grid
        // starts at zero width and zero columns.
        int size = connectionsArr.size();

        //Calculate grid width from the number of connections
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;

        // Grid width in pixels is one 80 dp column per connection, e.g. 3 connections at density
        // 2.0 give 80 * 3 * 2 = 480 px; the cast drops any fraction.
        int totalWidth = (int)(width * size * density);

        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(totalWidth,LinearLayout.LayoutParams.MATCH_PARENT);
        connectionsGrid.setLayoutParams(params);
        // One column per connection keeps every item on a single row that the horizontal scroll
        // view pans across.
        connectionsGrid.setNumColumns(size);

        connectionsAdapter = new UsersListGridView(getActivity(), connectionsArr, R.layout.connection_list_item);
        connectionsGrid.setAdapter(connectionsAdapter);
        connectionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                Intent intent = new Intent(getActivity().getApplicationContext(), OtherPersonsProfileActivity.class);
                // position indexes connectionsArr directly, since the adapter is built over the
                // same list.
                intent.putExtra("userId", connectionsArr.get(position).userId);
                startActivity(intent);
            }
        });
        connectionsHorizontalScrollView.setVisibility(View.VISIBLE);

        //Indicate number of friends
        if (connectionsArr != null && !connectionsArr.isEmpty()) {
            connectionsTV.setText(getResources().getString(R.string.text_connections));
            connectionsHorizontalScrollView.setVisibility(View.VISIBLE);

        } else {
            connectionsTV.setText(getResources().getString(R.string.text_no_connection));
            connectionsHorizontalScrollView.setVisibility(View.GONE);
        }

        //Hide the extras when there is no trip
        if (getArguments().get("tripId") == null) {
            rootview.findViewById(R.id.extras_wrapper).setVisibility(View.GONE);
        } else {
            // check if facebook, instagram is installed
            if (!isInstalled("com.facebook.katana")) {
                rootview.findViewById(R.id.share_facebook_button).setVisibility(View.GONE);
            }
            if (!isInstalled("com.instagram.android")) {
                rootview.findViewById(R.id.share_instagram_button).setVisibility(View.GONE);
            }
            // The share heading is hidden only when neither package is found, so it stays while
            // one button remains.
            if (!isInstalled("com.facebook.katana") && !isInstalled("com.instagram.android")){
                rootview.findViewById(R.id.shareTV).setVisibility(View.GONE);
            }
        }

        // Runs last because updateConnectionsView needs the adapter, grid, width and density set
        // above, and it runs at once when there is no trip id.
        download();

        return rootview;
    }

    private void download() {
        if (tripId != null) {
            // Asynchronous; the trip arrives later in done.
            TriprApplication.getBackend().getTrip(tripId, new Backend.GetTripCallback() {
                @Override
                public void done(boolean success, Trip returnedTrip, String error) {
                    // On failure the view keeps its current list and text; once the fragment has
                    // left its activity nothing is shown.
                    if (success && isAdded()) {
                        updateConnectionsView(returnedTrip.connections);
                    }
                }
            });
        } else {
            // With no trip id, the connections come from a new default hometown Trip and are
            // applied synchronously.
            Trip trip = new Trip(Trip.DefaultType.hometown);
            updateConnectionsView(trip.connections);
        }
    }

    /**
     * Replaces the list contents, then recomputes the column count and pixel width as onCreateView
     * does; e.g. 0 connections give a 0 px grid, the no-connection text and a hidden scroll view.
     */
    private void updateConnectionsView(List<SmallProfile> connections) {
        // modify connections view
        connectionsArr.clear();
        connectionsArr.addAll(connections);
        connectionsGrid.setNumColumns(connections.size());
        int totalWidth = (int)(width * connections.size() * density);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        connectionsGrid.setLayoutParams(params);
        connectionsAdapter.notifyDataSetChanged();
        if (connectionsArr != null && !connectionsArr.isEmpty()) {
            connectionsTV.setText(getResources().getString(R.string.text_connections));
            connectionsHorizontalScrollView.setVisibility(View.VISIBLE);

        } else {
            connectionsTV.setText(getResources().getString(R.string.text_no_connection));
            connectionsHorizontalScrollView.setVisibility(View.GONE);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false.
     */
    private boolean isInstalled(String packageName) {
        PackageManager packageManager = getActivity().getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Maps the two share buttons to ids 1 and 2 for the host; clicks on other views are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_facebook_button:
                mCallback.onButtonClicked(1);
                break;

            case R.id.share_instagram_button:
                mCallback.onButtonClicked(2);
                break;
        }
    }

    /**
     * A failed cast is rethrown with a message naming the activity, so a host without the
     * interface fails when the fragment attaches rather than on the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host activity so button clicks can be sent to it
            mCallback = (OnButtonClickedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonClickedListener");
        }
    }

    /* Container Activity must implement this interface */
    public interface OnButtonClickedListener {
        /**
         * Receives 1 for the first share button and 2 for the second.
         */
        public void onButtonClicked(int buttonId);
    }
}
