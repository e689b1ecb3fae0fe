package com.minoto.tripr.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.minoto.tripr.R;
import com.minoto.tripr.controllers.Helper;
import com.minoto.tripr.controllers.TriprApplication;
import com.minoto.tripr.models.Event;
import com.minoto.tripr.models.JavaJson;
import com.minoto.tripr.models.Place;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lets the user search a destination. As the user types, it lists matching places from the place
 * search service and, unless started with "placeOnly", matching events from the backend. A tap
 * returns RESULT_OK with "destinationName" and either "newPlaceId", or "newEventId",
 * "eventStartDate", "eventEndDate" and "photo".
 */
public class FindPlaceActivity extends AppCompatActivity {

    public static final String TAG = FindPlaceActivity.class.getSimpleName();
    public static final String SCREEN_NAME = "FindPlaceScreen";
    public static final String INTENT_EXTRA_PLACE_ONLY = "placeOnly";

    /**
     * The place search service, which answers {"predictions":[{"place_id": …, "description": …}]}.
     * The setting tripr.places.url points it elsewhere.
     */
    private static final String DEFAULT_PLACES_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json";

    private static AsyncHttpClient client = new AsyncHttpClient();
    private static ExecutorService eventSearchExecutor = Executors.newSingleThreadExecutor();

    private boolean placeOnly;
    private Tracker mTracker;
    private EditText searchEditText;
    private ListView resultsListView;
    private ArrayAdapter<String> resultsAdapter;

    // The text of the latest search; answers for older texts are dropped.
    private volatile String currentQuery = "";
    private List<Place> places = new ArrayList<>();
    private List<Event> events = new ArrayList<>();
    // What each list row stands for: a Place or an Event, in the order shown.
    private List<Object> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_place);
        setToolbar();

        mTracker = ((TriprApplication) getApplication()).getDefaultTracker();
        placeOnly = getIntent().getBooleanExtra(INTENT_EXTRA_PLACE_ONLY, false);

        searchEditText = (EditText) findViewById(R.id.find_place_edit_text);
        searchEditText.setHint(placeOnly ? R.string.find_place_hint_place_only : R.string.find_place_hint);
        resultsListView = (ListView) findViewById(R.id.find_place_list);
        resultsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        resultsListView.setAdapter(resultsAdapter);
        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                returnResult(results.get(position));
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.find_place_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Setting screen name: " + SCREEN_NAME);
        mTracker.setScreenName(SCREEN_NAME);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Starts the place search and, unless placeOnly, the event search for query. An empty query
     * clears the list.
     */
    private void search(final String query) {
        currentQuery = query;
        if (query.isEmpty()) {
            places = new ArrayList<>();
            events = new ArrayList<>();
            showResults();
            return;
        }
        searchPlaces(query);
        if (!placeOnly) {
            searchEvents(query);
        }
    }

    /**
     * Asks the place search service for predictions matching query. The answer arrives on the
     * main thread.
     */
    private void searchPlaces(final String query) {
        String url;
        try {
            url = System.getProperty("tripr.places.url", DEFAULT_PLACES_URL)
                    + "?input=" + URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "could not encode the search text", e);
            return;
        }
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (!query.equals(currentQuery)) {
                    return;
                }
                List<Place> found = new ArrayList<>();
                for (JavaJson prediction : new JavaJson(response).get("predictions").asArrayValue()) {
                    found.add(new Place(prediction));
                }
                places = found;
                showResults();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "place search failed, status " + statusCode + ": " + throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(TAG, "place search failed, status " + statusCode + ": " + responseString);
            }
        });
    }

    /**
     * Gets the events matching query from the backend. That call blocks, so it runs on a worker
     * thread and hands the result to the main thread. Searches run one at a time, because
     * Backend's blocking client serves one request at a time, and a search whose text is no
     * longer current is skipped.
     */
    private void searchEvents(final String query) {
        eventSearchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!query.equals(currentQuery)) {
                    return;
                }
                final List<Event> found = TriprApplication.getBackend().getEventPredictions(query);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!query.equals(currentQuery) || isFinishing()) {
                            return;
                        }
                        events = found;
                        showResults();
                    }
                });
            }
        });
    }

    /**
     * Shows the places, then the events, in the list.
     */
    private void showResults() {
        results = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (Place place : places) {
            results.add(place);
            labels.add(place.description);
        }
        for (Event event : events) {
            results.add(event);
            labels.add(event.description + " (" + Helper.stringFromDate(event.eventStartDate) + ")");
        }
        resultsAdapter.clear();
        resultsAdapter.addAll(labels);
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the tapped place or event to the caller and closes. Dates are sent as
     * "yyyy-MM-dd" strings, which Helper.dateFromString reads.
     */
    private void returnResult(Object result) {
        Intent data = new Intent();
        if (result instanceof Place) {
            Place place = (Place) result;
            data.putExtra("destinationName", place.description);
            data.putExtra("newPlaceId", place.placeId);
        } else {
            Event event = (Event) result;
            data.putExtra("destinationName", event.description);
            data.putExtra("newEventId", event.eventId);
            data.putExtra("eventStartDate", Helper.stringFromDate(event.eventStartDate));
            data.putExtra("eventEndDate", Helper.stringFromDate(event.eventEndDate));
            data.putExtra("photo", event.photoUrl);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
