/*
 * Lets the user pick one Facebook photo and returns its URL to the caller. onCreate builds a grid
 * backed by listOfImages and requests either the user's tagged photos or one album's photos,
 * depending on the "albumID" extra. The shared requestCallback appends each page's URLs to that
 * list and requests the following pages through getNextPhotos. Tapping a cell returns RESULT_OK
 * with that cell's URL under "photoUrl" and closes the screen.
 */
package com.minoto.tripr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.minoto.tripr.R;
import com.minoto.tripr.adapters.PictureSelectingAdapter;
import com.minoto.tripr.controllers.TriprApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PictureSelectorActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = PictureSelectorActivity.class.getSimpleName();
    /**
     * The adapter and the click listener share this list, so a grid position is also an index
     * here.
     */
    ArrayList<String> listOfImages;
    private PictureSelectingAdapter adapter;
    ProgressWheel wheel;
    String imageNumber;
    String albumID;
    public static int MAXIMUM_NUMBER_OF_PICTURES_DISPLAYED = 70;
    private Tracker mTracker;

    //Our Facebook graphRequest callback
    GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
        // One callback instance handles the first page and every following page, because
        // getNextPhotos attaches it again to each paged request.
        @Override
        public void onCompleted(GraphResponse response) {

            try {
                // Each page's "data" entries add their "source" URL, the grid is refreshed, and
                // then the next page is requested. The list grows page by page until no next page
                // remains. A failed request or parse error stops paging and the spinner, keeps the
                // photos already added and asks the user to check the connection.
                JSONObject jsonObject = new JSONObject(response.getRawResponse());
                // Each page's raw JSON has a "data" array; each entry's "source" field is taken as
                // the image URL.
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject childJSONObject = jsonArray.getJSONObject(i);

                    String photo = childJSONObject.get("source").toString();

                    //Add the photos to your list
                    listOfImages.add(photo);
                }

                adapter.notifyDataSetChanged();
                // Stops after the first page. Later pages arrive while the grid is already
                // visible.
                wheel.stopSpinning();

                // The SDK builds this request from the response's paging data. It is null on the
                // last page, which ends the chain.
                GraphRequest nRq = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                if (nRq != null) {
                    getNextPhotos(nRq);
                }
            } catch (Exception e) {
                e.printStackTrace();
                wheel.stopSpinning();
                Toast.makeText(PictureSelectorActivity.this, R.string.toast_check_connection, Toast.LENGTH_LONG).show();
            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_selector);

        wheel = (ProgressWheel) findViewById(R.id.progress_wheel_trending);
        // Spins until the first page or an error arrives.
        wheel.spin();
        TriprApplication application = (TriprApplication) getApplication();
        mTracker = application.getDefaultTracker();
        setToolbar();
        listOfImages = new ArrayList<>();
        GridView gridView = (GridView) findViewById(R.id.gridOfPictures);
        adapter = new PictureSelectingAdapter(getApplicationContext(), listOfImages);
        gridView.setAdapter(adapter);
        // The tapped position indexes listOfImages directly, since the adapter was built on that
        // same list.
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            Intent i = new Intent();
            i.putExtra("photoUrl", listOfImages.get(position));
            setResult(Activity.RESULT_OK, i);
            finish();
        });

        Intent intent = getIntent();
        imageNumber = intent.getStringExtra("imageNumber");
        albumID = intent.getStringExtra("albumID");


        // The literal "tagged" selects the user's own photos. Any other value is used as an album
        // id in the Graph path; for example "123" requests "/123/photos".
        if (albumID.equals("tagged")) {
            getTaggedPhotos();
        } else {
            getPhotosFromAlbum(albumID);
        }
    }

    /**
     * The toolbar arrow acts like the system back button, which closes the screen without setting
     * RESULT_OK, so the caller gets no photo.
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

        TextView title = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        title.setText(R.string.toolbar_picture_select);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("SelectPictureScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    /**
     * Both loaders clear the list first so that a new request does not append to an earlier
     * result. Both run asynchronously with the current token.
     */
    private void getTaggedPhotos() {
        //clear old results
        listOfImages.clear();

        // The GraphRequest that will get the photos the current user is tagged in
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/photos",
                null,
                HttpMethod.GET,
                requestCallback);

        request.executeAsync();

    }

    private void getPhotosFromAlbum(String albumID) {
        //clear old results
        listOfImages.clear();

        // The GraphRequest that will get the photos of the given album
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + albumID + "/photos",
                null,
                HttpMethod.GET,
                requestCallback);

        request.executeAsync();
    }

    /**
     * Each paged request gets the current token and the shared callback before it runs, so every
     * page repeats the append-and-continue step.
     */
    private void getNextPhotos(GraphRequest nextRq) {
        nextRq.setAccessToken(AccessToken.getCurrentAccessToken());
        nextRq.setCallback(requestCallback);
        nextRq.executeAsync();
    }

}
